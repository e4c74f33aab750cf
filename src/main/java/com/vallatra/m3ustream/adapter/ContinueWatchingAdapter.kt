/*
 * Shows saved watch entries from SettingsStore as poster rows with a progress bar. It uses
 * ListAdapter, so list updates are diffed instead of fully redrawn. Each holder's bind sets the
 * title, poster and percentage, and wires the tap and long-press lambdas to that entry.
 */
package com.vallatra.m3ustream.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.vallatra.m3ustream.R
import com.vallatra.m3ustream.data.SettingsStore
import com.bumptech.glide.Glide

class ContinueWatchingAdapter(
    private val onClick: (SettingsStore.WatchEntry) -> Unit,
    private val onLongClick: (SettingsStore.WatchEntry) -> Unit = {}
) : ListAdapter<SettingsStore.WatchEntry, ContinueWatchingAdapter.ViewHolder>(DIFF) {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val ivPoster: ImageView = view.findViewById(R.id.ivPoster)
        private val tvName: TextView = view.findViewById(R.id.tvName)
        private val progressWatch: ProgressBar = view.findViewById(R.id.progressWatch)

        fun bind(entry: SettingsStore.WatchEntry) {
            tvName.text = entry.name

            Glide.with(itemView.context)
                .load(entry.poster.ifEmpty { null })
                .placeholder(R.drawable.poster_placeholder)
                .error(R.drawable.poster_placeholder)
                .into(ivPoster)

            if (entry.durationMs > 0) {
                // Percent of the duration watched. For example, position 30000 and duration 120000
                // give 3000000 / 120000 = 25. A zero duration would divide by zero, hence the
                // guard above.
                val pct = ((entry.positionMs * 100) / entry.durationMs).toInt()
                progressWatch.progress = pct
            } else {
                progressWatch.progress = 0
            }

            itemView.setOnClickListener { onClick(entry) }
            itemView.setOnLongClickListener { onLongClick(entry); true }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_continue_watching, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<SettingsStore.WatchEntry>() {
            // Rows count as the same item when both contentId and type match, so equal ids of
            // different types stay separate rows. areContentsTheSame then uses equals to decide
            // whether a kept row must rebind.
            override fun areItemsTheSame(a: SettingsStore.WatchEntry, b: SettingsStore.WatchEntry): Boolean =
                a.contentId == b.contentId && a.type == b.type

            override fun areContentsTheSame(a: SettingsStore.WatchEntry, b: SettingsStore.WatchEntry): Boolean =
                a == b
        }
    }
}
