/*
 * Binds Channel objects to rows, choosing a TV or default row layout once at construction and
 * loading each logo with Glide. The playing channel and the favorites are tracked by URL, not by
 * position. setPlayingUrl and setFavorites store that URL state, and onBindViewHolder compares
 * each channel's url against it to show the play indicator and star. Tap, long-press and star taps
 * report the bound Channel to the caller's lambdas.
 */
package com.vallatra.m3ustream.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.vallatra.m3ustream.R
import com.vallatra.m3ustream.model.Channel
import com.bumptech.glide.Glide

class ChannelAdapter(
    private val onClick: (Channel) -> Unit,
    private val onLongClick: (Channel) -> Unit = {},
    private val onFavoriteClick: (Channel) -> Unit = {},
    private val isTv: Boolean = false
) : RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {

    private var items: List<Channel> = emptyList()
    private var playingUrl: String? = null
    private var favoriteUrls: Set<String> = emptySet()

    fun submitList(list: List<Channel>) {
        items = list
        notifyDataSetChanged()
    }

    fun setPlayingUrl(url: String?) {
        val old = playingUrl
        playingUrl = url
        // Rebinds only the rows whose url equals the previous or the new playing URL, so normally
        // just two rows change; more change if several channels share a URL.
        items.forEachIndexed { index, channel ->
            if (channel.url == old || channel.url == url) {
                notifyItemChanged(index)
            }
        }
    }

    fun setFavorites(urls: Set<String>) {
        favoriteUrls = urls
        notifyDataSetChanged()
    }

    fun getCurrentChannelName(): String {
        // Returns the name of the first channel with the playing URL, or an empty string when
        // nothing is playing or that URL is not in the current list.
        val currentUrl = playingUrl ?: return ""
        return items.find { it.url == currentUrl }?.name ?: ""
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val logo: ImageView = view.findViewById(R.id.ivLogo)
        val name: TextView = view.findViewById(R.id.tvName)
        val category: TextView = view.findViewById(R.id.tvCategory)
        /**
         * Nullable so that a layout lacking these views still builds a holder; they are only
         * touched when isTv is false.
         */
        val playIndicator: View? = view.findViewById(R.id.playIndicator)
        val btnFavorite: ImageView? = view.findViewById(R.id.btnFavorite)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = if (isTv) R.layout.item_channel_tv else R.layout.item_channel
        val v = LayoutInflater.from(parent.context)
            .inflate(layout, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channel = items[position]
        val isPlaying = channel.url == playingUrl
        val isFav = favoriteUrls.contains(channel.url)

        holder.name.text = channel.name
        holder.category.text = channel.category

        if (channel.logo.isNotEmpty()) {
            Glide.with(holder.itemView.context)
                .load(channel.logo)
                .placeholder(R.drawable.ic_launcher_foreground)
                .error(R.drawable.ic_launcher_foreground)
                .into(holder.logo)
        } else {
            // Clearing cancels any Glide request left on a recycled view, so an earlier logo load
            // cannot land on top of the default icon set next.
            Glide.with(holder.itemView.context).clear(holder.logo)
            holder.logo.setImageResource(R.drawable.ic_launcher_foreground)
        }

        if (!isTv) {
            holder.playIndicator?.visibility = if (isPlaying) View.VISIBLE else View.GONE

            holder.btnFavorite?.let {
                it.setImageResource(
                    if (isFav) R.drawable.ic_star_on else R.drawable.ic_star_off
                )
                it.setOnClickListener { _ -> onFavoriteClick(channel) }
            }
        }

        holder.itemView.setOnClickListener { onClick(channel) }
        // Returning true consumes the long press so it does not also fire the click listener.
        holder.itemView.setOnLongClickListener {
            onLongClick(channel)
            true
        }
    }

    override fun getItemCount() = items.size
}
