/*
 * Shows torrents in a RecyclerView, one row each, with name, a Spanish status label, progress, a
 * size/speed/peer summary and play, pause and delete buttons. The caller pushes a whole new list
 * through submitList, and onBindViewHolder then hands each item to the holder's bind, which fills
 * the row's views and attaches the click listeners. Clicks change nothing here. They only pass the
 * row's torrent to one of the three callbacks given at construction.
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
import com.vallatra.m3ustream.model.Torrent

class TorrentAdapter(
    private val onPlay: (Torrent) -> Unit,
    private val onTogglePause: (Torrent) -> Unit,
    private val onDelete: (Torrent) -> Unit,
) : RecyclerView.Adapter<TorrentAdapter.ViewHolder>() {

    private var items: List<Torrent> = emptyList()

    /**
     * The list reference is replaced wholesale and every row is rebound, because no per-item diff
     * is computed.
     */
    fun submitList(list: List<Torrent>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_torrent, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount() = items.size

    /**
     * Declared inner so the click listeners can reach the adapter's callback properties.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tvName: TextView = view.findViewById(R.id.tvTorrentName)
        private val tvStatus: TextView = view.findViewById(R.id.tvTorrentStatus)
        private val tvDetail: TextView = view.findViewById(R.id.tvTorrentDetail)
        private val progress: ProgressBar = view.findViewById(R.id.progressTorrent)
        private val btnPlay: ImageView = view.findViewById(R.id.btnTorrentPlay)
        private val btnPause: ImageView = view.findViewById(R.id.btnTorrentPause)
        private val btnDelete: ImageView = view.findViewById(R.id.btnTorrentDelete)

        fun bind(torrent: Torrent) {
            tvName.text = torrent.name
            // toInt truncates, so a progress of 0.456 becomes 45, and values outside 0..1 are
            // clamped.
            val pct = (torrent.progress * 100).toInt().coerceIn(0, 100)
            // The progress bar uses a 0..1000 scale for finer steps
            progress.progress = (torrent.progress * 1000).toInt().coerceIn(0, 1000)

            tvStatus.text = statusLabel(torrent.state)

            // Bytes are converted to MiB by dividing by 1024 twice, so 1,572,864 B/s shows as 1.50
            // MB/s.
            val speedMb = torrent.downloadSpeed / 1024.0 / 1024.0
            val doneMb = torrent.downloadedBytes / 1024.0 / 1024.0
            // A non-positive total becomes 0.0, which drops the size segment below.
            val totalMb = if (torrent.totalBytes > 0) torrent.totalBytes / 1024.0 / 1024.0 else 0.0
            // Fully populated, this gives something like "45% · 450.0 / 1000.0 MB · 1.50 MB/s ·
            // P:3 S:2", and each later segment is left out when its condition fails.
            tvDetail.text = buildString {
                append("$pct%")
                if (totalMb > 0) append(" · %.1f / %.1f MB".format(doneMb, totalMb))
                if (torrent.state in setOf("downloading", "metadata")) append(" · %.2f MB/s".format(speedMb))
                if (torrent.numPeers > 0 || torrent.numSeeds > 0) append(" · P:%d S:%d".format(torrent.numPeers, torrent.numSeeds))
            }

            // Play is offered only for completed torrents.
            val isCompleted = torrent.state == "completed"
            btnPlay.visibility = if (isCompleted) View.VISIBLE else View.GONE
            // A paused torrent shows the play icon, so the same button is used both to pause and
            // to resume.
            btnPause.setImageResource(
                if (torrent.state == "paused") R.drawable.ic_play else R.drawable.ic_pause
            )

            // The listeners are reassigned on every bind so that a recycled holder acts on its
            // current torrent and not on one it showed before.
            btnPlay.setOnClickListener { onPlay(torrent) }
            btnPause.setOnClickListener { onTogglePause(torrent) }
            btnDelete.setOnClickListener { onDelete(torrent) }
        }

        /**
         * Unknown states are shown as their raw string.
         */
        private fun statusLabel(state: String) = when (state) {
            "queued" -> "En cola"
            "metadata" -> "Obteniendo metadatos"
            "downloading" -> "Descargando"
            "checking" -> "Comprobando"
            "allocating" -> "Asignando"
            "paused" -> "En pausa"
            "completed" -> "Completado"
            "error" -> "Error"
            else -> state
        }
    }
}
