/*
 * Lists series as poster cards, using the phone or TV layout chosen by isTv when a holder is
 * created. The series list and a map of count pairs keyed by seriesId are set separately, and each
 * call replaces its data and rebinds every row. onBindViewHolder joins the two by position. Each
 * row shows the name, the category, a rating when non-empty, the poster or a placeholder, and an
 * optional count badge. Taps go to onClick.
 */
package com.vallatra.m3ustream.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallatra.m3ustream.R
import com.vallatra.m3ustream.model.Series
import com.bumptech.glide.Glide

/**
 * Adaptador de series.
 * isTv = false → celular: layout item_series
 * isTv = true  → TV: layout item_series_tv
 */
class SeriesAdapter(
    private val onClick: (Series) -> Unit,
    private val isTv: Boolean = false
) : RecyclerView.Adapter<SeriesAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val ivPoster:  ImageView = view.findViewById(R.id.ivPoster)
        private val tvTitle:   TextView  = view.findViewById(R.id.tvTitle)
        private val tvCategory: TextView = view.findViewById(R.id.tvCategory)
        private val tvRating:  TextView  = view.findViewById(R.id.tvRating)
        private val ivOpen:    ImageView = view.findViewById(R.id.ivOpen)
        /**
         * This is nullable because findViewById gives null when the chosen layout lacks a badge
         * view. The ?. calls then do nothing.
         */
        private val tvBadge:   TextView? = view.findViewById(R.id.tvBadge)

        fun bind(series: Series, counts: Pair<Int, Int>?) {
            tvTitle.text    = series.name
            tvCategory.text = series.category

            // Unlike movie ratings, any non-empty string is shown here, with no placeholder
            // filtering.
            if (series.rating.isNotEmpty()) {
                tvRating.visibility = View.VISIBLE
                tvRating.text = "★ ${series.rating}"
            } else {
                tvRating.visibility = View.GONE
            }

            if (series.poster.isNotEmpty()) {
                Glide.with(itemView.context).load(series.poster).into(ivPoster)
            } else {
                // A recycled row drops the earlier series' poster and any load still pending for it.
                Glide.with(itemView.context).clear(ivPoster)
                ivPoster.setImageResource(R.drawable.poster_placeholder)
            }

            // Badge — solo si el layout lo tiene
            if (counts != null && counts.first > 0) {
                tvBadge?.visibility = View.VISIBLE
                tvBadge?.text = "${counts.first}/${counts.second}"
            } else {
                tvBadge?.visibility = View.GONE
            }

            // Both the open icon and the whole row invoke the same callback with the series bound
            // last, since a recycled holder gets fresh listeners here.
            ivOpen.setOnClickListener   { onClick(series) }
            itemView.setOnClickListener { onClick(series) }
        }
    }

    private var items:         List<Series>                     = emptyList()
    private var episodeCounts: Map<String, Pair<Int, Int>>      = emptyMap()

    fun submitList(list: List<Series>) { items = list; notifyDataSetChanged() }

    fun setEpisodeCounts(map: Map<String, Pair<Int, Int>>) {
        episodeCounts = map
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutRes = if (isTv) R.layout.item_series_tv else R.layout.item_series
        val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val series = items[position]
        // A series with no entry in episodeCounts gets null, which hides the badge.
        val counts = episodeCounts[series.seriesId]
        holder.bind(series, counts)
    }

    override fun getItemCount() = items.size
}
