/*
 * Lists saved playlist configurations and marks the one whose id matches the current id passed to
 * submitList. Each row shows the name, a subtitle built from type and server, and a lock icon when
 * a PIN hash is stored. A tap on the row goes to onLoad, and the edit and delete icons go to
 * onEdit and onDelete.
 */
package com.vallatra.m3ustream.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallatra.m3ustream.R
import com.vallatra.m3ustream.data.SettingsStore

class PlaylistAdapter(
    private val onLoad: (SettingsStore.Config) -> Unit,
    private val onEdit: (SettingsStore.Config) -> Unit,
    private val onDelete: (SettingsStore.Config) -> Unit
) : RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder>() {

    private var items: List<SettingsStore.Config> = emptyList()
    private var currentId: String = ""

    /**
     * The list and the current id are set together and every row is rebound. Changing only the
     * active playlist therefore still needs the full list passed again.
     */
    fun submitList(list: List<SettingsStore.Config>, current: String) {
        items = list
        currentId = current
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_playlist, parent, false)
        return PlaylistViewHolder(view)
    }

    override fun onBindViewHolder(holder: PlaylistViewHolder, position: Int) {
        val config = items[position]
        holder.tvName.text = config.name
        holder.tvSubtitle.text = buildString {
            // Only type "xtream" gets the Xtream label, and any other value shows the generic M3U
            // label. A non-blank server is appended after a middle dot.
            append(if (config.type == "xtream") "Xtream Codes" else "M3U Genérico")
            if (config.server.isNotBlank()) append(" · ${config.server}")
        }
        holder.imgLock.visibility =
            if (config.pinHash.isNotEmpty()) View.VISIBLE else View.GONE
        // Exactly the rows whose id equals currentId show the active label.
        holder.tvActive.visibility =
            if (config.id == currentId) View.VISIBLE else View.GONE

        // These are reassigned on every bind, so a recycled row acts on its current config.
        holder.itemView.setOnClickListener { onLoad(config) }
        holder.btnEdit.setOnClickListener { onEdit(config) }
        holder.btnDelete.setOnClickListener { onDelete(config) }
    }

    override fun getItemCount() = items.size

    inner class PlaylistViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvSubtitle: TextView = view.findViewById(R.id.tvSubtitle)
        val tvActive: TextView = view.findViewById(R.id.tvActive)
        val imgLock: ImageView = view.findViewById(R.id.imgLock)
        val btnEdit: ImageView = view.findViewById(R.id.btnEdit)
        val btnDelete: ImageView = view.findViewById(R.id.btnDelete)
    }
}
