/*
 * Shows episodes as rows, each with a title, an "Episodio N" line, and either a check, a progress
 * bar or neither, based on saved watch progress. The episodes come through ListAdapter's
 * submitList and are diffed with DIFF. Progress arrives separately through setWatchProgress as a
 * map keyed by episode id. onBindViewHolder joins the two per row, and taps on the row or its play
 * icon both go to onClick.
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
import com.vallatra.m3ustream.model.Episode

class EpisodeAdapter(
    private val onClick: (Episode) -> Unit
) : ListAdapter<Episode, EpisodeAdapter.ViewHolder>(DIFF) {

    companion object {
        /**
         * Rows are matched by episodeId and redrawn only when equals reports a change, so a
         * progress update, which is not part of Episode, never reaches the rows through diffing.
         */
        val DIFF = object : DiffUtil.ItemCallback<Episode>() {
            override fun areItemsTheSame(a: Episode, b: Episode) = a.episodeId == b.episodeId
            override fun areContentsTheSame(a: Episode, b: Episode) = a == b
        }
    }

    // Mapa episodeId → WatchProgress para mostrar barra/check
    private var watchProgressMap: Map<String, SettingsStore.WatchProgress> = emptyMap()

    /**
     * Replaces the whole map and rebinds every visible row, because the diff cannot see progress
     * changes.
     */
    fun setWatchProgress(map: Map<String, SettingsStore.WatchProgress>) {
        watchProgressMap = map
        notifyDataSetChanged()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvTitle:        TextView    = view.findViewById(R.id.tvEpisodeTitle)
        private val tvInfo:         TextView    = view.findViewById(R.id.tvEpisodeInfo)
        private val ivPlay:         ImageView   = view.findViewById(R.id.ivPlay)
        private val progressWatch:  ProgressBar = view.findViewById(R.id.progressWatch)
        private val ivCheck:        ImageView   = view.findViewById(R.id.ivCheck)

        fun bind(episode: Episode, progress: SettingsStore.WatchProgress?) {
            tvTitle.text = episode.title
            tvInfo.text  = "Episodio ${episode.episodeNumber}"

            // A zero or missing duration sends the row to the last branch even if completed is
            // set. The same guard keeps the division below from dividing by zero.
            when {
                // Completado → check
                progress != null && progress.durationMs > 0 && progress.completed -> {
                    ivCheck.visibility        = android.view.View.VISIBLE
                    progressWatch.visibility  = android.view.View.GONE
                }
                // En progreso → barra
                progress != null && progress.durationMs > 0 -> {
                    // Whole percent of position over duration, truncated: 45,000 of 180,000 ms
                    // gives 25.
                    val pct = ((progress.positionMs * 100) / progress.durationMs).toInt()
                    ivCheck.visibility        = android.view.View.GONE
                    progressWatch.visibility  = android.view.View.VISIBLE
                    progressWatch.progress    = pct
                }
                // Sin progreso
                else -> {
                    ivCheck.visibility       = android.view.View.GONE
                    progressWatch.visibility = android.view.View.GONE
                }
            }

            // These are set on every bind, so a recycled holder calls back with its current
            // episode and not the one it showed before.
            ivPlay.setOnClickListener       { onClick(episode) }
            itemView.setOnClickListener     { onClick(episode) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_episode, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val episode  = getItem(position)
        // An episode with no entry gets null, which hides both the check and the bar.
        val progress = watchProgressMap[episode.episodeId]
        holder.bind(episode, progress)
    }
}
