/*
 * Lists movies as poster cards, using the phone or TV row layout chosen by isTv when a holder is
 * created. The movie list and a watch-progress map keyed by vodId are set separately through
 * submitList and setWatchProgress, and each call rebinds every row. onBindViewHolder joins the two
 * by position. Each row shows the title and category, a rating unless it is in placeholderRatings,
 * the poster or a placeholder, and a progress mark when the layout has one. Taps go to onClick.
 */
package com.vallatra.m3ustream.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallatra.m3ustream.R
import com.vallatra.m3ustream.data.SettingsStore
import com.vallatra.m3ustream.model.Movie
import com.bumptech.glide.Glide

/**
 * Adaptador de pelis.
 * isTv = false → celular: layout item_movie
 * isTv = true  → TV: layout item_movie_tv
 */
class MovieAdapter(
    private val onClick: (Movie) -> Unit,
    private val isTv: Boolean = false
) : RecyclerView.Adapter<MovieAdapter.ViewHolder>() {

    /**
     * A rating string found in this set is treated as absent and hides the rating view. Any other
     * string is shown after a star.
     */
    private val placeholderRatings = setOf("", "0", "0.0", "6.6")

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val ivPoster:       ImageView   = view.findViewById(R.id.ivPoster)
        private val tvTitle:        TextView    = view.findViewById(R.id.tvTitle)
        private val tvCategory:     TextView    = view.findViewById(R.id.tvCategory)
        private val tvRating:       TextView    = view.findViewById(R.id.tvRating)
        private val ivPlay:         ImageView   = view.findViewById(R.id.ivPlay)
        // These two are nullable because findViewById returns null when the inflated layout has no
        // view with that id. The ?. calls in bind then skip them.
        private val progressWatch:  ProgressBar? = view.findViewById(R.id.progressWatch)
        private val ivCheck:        ImageView?  = view.findViewById(R.id.ivCheck)

        fun bind(movie: Movie, progress: SettingsStore.WatchProgress?) {
            tvTitle.text    = movie.name
            tvCategory.text = movie.category

            if (movie.rating !in placeholderRatings) {
                tvRating.visibility = View.VISIBLE
                tvRating.text = "★ ${movie.rating}"
            } else {
                tvRating.visibility = View.GONE
            }

            if (movie.logo.isNotEmpty()) {
                Glide.with(itemView.context).load(movie.logo).into(ivPoster)
            } else {
                // A recycled row drops the earlier movie's poster and any load still pending for it.
                Glide.with(itemView.context).clear(ivPoster)
                ivPoster.setImageResource(R.drawable.poster_placeholder)
            }

            // Barra de progreso — solo si el layout la tiene
            when {
                // A completed entry with a positive duration shows the check. A positive duration
                // alone shows the bar. Anything else hides both.
                progress != null && progress.durationMs > 0 && progress.completed -> {
                    ivCheck?.visibility        = android.view.View.VISIBLE
                    progressWatch?.visibility  = android.view.View.GONE
                }
                progress != null && progress.durationMs > 0 -> {
                    // For example, 30,000 ms of 120,000 ms sets the bar to 25. The durationMs > 0
                    // guard keeps the divisor non-zero.
                    val pct = ((progress.positionMs * 100) / progress.durationMs).toInt()
                    ivCheck?.visibility        = android.view.View.GONE
                    progressWatch?.visibility  = android.view.View.VISIBLE
                    progressWatch?.progress    = pct
                }
                else -> {
                    ivCheck?.visibility       = android.view.View.GONE
                    progressWatch?.visibility = android.view.View.GONE
                }
            }

            ivPlay.setOnClickListener       { onClick(movie) }
            itemView.setOnClickListener     { onClick(movie) }
        }
    }

    private var items:              List<Movie>                           = emptyList()
    private var watchProgressMap:   Map<String, SettingsStore.WatchProgress> = emptyMap()

    /**
     * Swaps in the whole list with no diffing, so every row is rebound even when few movies
     * changed.
     */
    fun submitList(list: List<Movie>) { items = list; notifyDataSetChanged() }

    fun setWatchProgress(map: Map<String, SettingsStore.WatchProgress>) {
        watchProgressMap = map
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Only the layout differs between modes. Both layouts must supply every id that ViewHolder
        // stores in a non-null field, or creating the holder throws.
        val layoutRes = if (isTv) R.layout.item_movie_tv else R.layout.item_movie
        val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val movie    = items[position]
        // A movie with no progress entry gets null and falls to the branch that hides both
        // progress views.
        val progress = watchProgressMap[movie.vodId]
        holder.bind(movie, progress)
    }

    override fun getItemCount() = items.size
}
