/*
 * Shows category names as rows, highlighting the one equal to the current selection and marking
 * pinned and favorite names with extra views. Callers push state through submitList, select,
 * setPinnedCategories and setFavoriteCategories. Each setter stores its value and asks
 * RecyclerView to rebind, and onBindViewHolder reads all four fields to style every row. Taps and
 * long presses hand the row's category string back to the caller's lambdas.
 */
package com.vallatra.m3ustream.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.vallatra.m3ustream.R

class CategoryAdapter(
    private val onClick: (String) -> Unit,
    private val onLongClick: (String) -> Unit = {}
) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    private var items: List<String> = emptyList()
    private var selected: String = "Todos"
    private var pinnedCategories: Set<String> = emptySet()
    private var favoriteCategories: Set<String> = emptySet()

    // Replaces the list and rebinds every row while keeping the selection, pin and favorite state,
    // so a selected name that is absent from the new list just highlights nothing.
    fun submitList(list: List<String>) {
        items = list
        notifyDataSetChanged()
    }

    fun select(category: String) {
        val oldSel = selected
        selected = category
        // Only when both the old and the new name are in the list are just those two rows rebound.
        // For example, moving from index 2 to index 5 updates rows 2 and 5, while a name not in
        // the list (index -1) falls back to a full refresh.
        val oldIndex = items.indexOf(oldSel)
        val newIndex = items.indexOf(selected)
        if (oldIndex >= 0 && newIndex >= 0) {
            if (oldIndex >= 0) notifyItemChanged(oldIndex)
            if (newIndex >= 0) notifyItemChanged(newIndex)
        } else {
            notifyDataSetChanged()
        }
    }

    fun setPinnedCategories(pinned: Set<String>) {
        pinnedCategories = pinned
        notifyDataSetChanged()
    }

    fun setFavoriteCategories(favs: Set<String>) {
        favoriteCategories = favs
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.tvCategory)
        val indicator: View = view.findViewById(R.id.indicator)
        val tvLock: TextView = view.findViewById(R.id.tvLock)
        val tvFavorite: TextView = view.findViewById(R.id.tvFavorite)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cat = items[position]
        val isSelected = cat == selected
        val ctx = holder.itemView.context

        holder.text.text = cat
        holder.text.isSelected = isSelected

        holder.text.setTextColor(
            if (isSelected) ContextCompat.getColor(ctx, R.color.text_primary)
            else ContextCompat.getColor(ctx, R.color.text_secondary)
        )

        holder.indicator.visibility = if (isSelected) View.VISIBLE else View.GONE
        holder.itemView.isSelected = isSelected

        if (pinnedCategories.contains(cat)) {
            holder.tvLock.visibility = View.VISIBLE
        } else {
            holder.tvLock.visibility = View.GONE
        }

        holder.tvFavorite.visibility = if (favoriteCategories.contains(cat)) View.VISIBLE else View.GONE

        // Listeners are reset on every bind so a recycled view reports its current category, not
        // the one it showed before.
        holder.itemView.setOnClickListener { onClick(cat) }
        holder.itemView.setOnLongClickListener {
            onLongClick(cat)
            true
        }
    }

    override fun getItemCount() = items.size
}
