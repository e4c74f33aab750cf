/*
 * Shows one series' details and its episodes by season, and opens the player for a chosen episode.
 * onCreate reads the series fields from the launching intent, fills the header and sets up the
 * episode list. loadSeriesInfo then fetches every episode in a coroutine, works out the sorted
 * season numbers and wires a season picker: horizontal chips on TV, a spinner elsewhere. Each
 * season change sets currentSeason before calling filterEpisodes. Saved watch progress is looked
 * up for all episodes after the load and again on each resume.
 */
package com.vallatra.m3ustream

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallatra.m3ustream.adapter.EpisodeAdapter
import com.vallatra.m3ustream.data.PlaylistRepository
import com.vallatra.m3ustream.data.SettingsStore
import com.vallatra.m3ustream.model.Episode
import com.bumptech.glide.Glide
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

class SeriesDetailActivity : AppCompatActivity() {

    private lateinit var settings: SettingsStore
    private lateinit var progressBar: ProgressBar
    private lateinit var spinnerSeason: Spinner
    private lateinit var rvSeasons: RecyclerView
    private lateinit var episodeAdapter: EpisodeAdapter
    /**
     * Only assigned on the TV path; stays null when the spinner is used.
     */
    private var seasonsAdapter: SeasonAdapter? = null
    private var isTv = false

    /**
     * Holds the episodes of every season; filterEpisodes narrows it for display, and
     * updateEpisodeProgress reads all of it.
     */
    private var allEpisodes: List<Episode> = emptyList()
    private var seasons: List<Int> = emptyList()
    /**
     * Stays 0 until a load yields at least one season.
     */
    private var currentSeason = 0
    /**
     * Forwarded to the player with each episode.
     */
    private var seriesId: String = ""
    private var seriesPoster: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_detail)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        settings = SettingsStore(this)
        isTv = TvUtils.isTv(this)

        // With no series id the activity finishes and onCreate returns before the lateinit views
        // and adapter are assigned. Android then skips onResume, so updateEpisodeProgress never
        // touches the unset adapter.
        seriesId = intent.getStringExtra("seriesId") ?: run {
            finish(); return
        }
        val seriesName = intent.getStringExtra("name") ?: ""
        seriesPoster = intent.getStringExtra("poster") ?: ""
        val seriesCategory = intent.getStringExtra("category") ?: ""
        val seriesRating = intent.getStringExtra("rating") ?: ""

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = seriesName
        toolbar.setNavigationOnClickListener { finish() }

        val ivPoster = findViewById<ImageView>(R.id.ivSeriesPoster)
        val tvName = findViewById<TextView>(R.id.tvSeriesName)
        val tvCategory = findViewById<TextView>(R.id.tvSeriesCategory)
        val tvRating = findViewById<TextView>(R.id.tvSeriesRating)
        progressBar = findViewById(R.id.progressBar)
        spinnerSeason = findViewById(R.id.spinnerSeason)
        rvSeasons = findViewById(R.id.rvSeasons)
        val rvEpisodes = findViewById<RecyclerView>(R.id.rvEpisodes)

        tvName.text = seriesName
        tvCategory.text = seriesCategory
        // An empty rating leaves the view with whatever visibility the layout gives it.
        if (seriesRating.isNotEmpty()) {
            tvRating.visibility = android.view.View.VISIBLE
            tvRating.text = "★ $seriesRating"
        }
        if (seriesPoster.isNotEmpty()) {
            Glide.with(this).load(seriesPoster).into(ivPoster)
        }

        // On a phone or tablet held in portrait, a click first asks whether to rotate. Both
        // answers play the episode; only "Horizontal" also changes orientation. On TV, or already
        // in landscape, the episode plays at once.
        episodeAdapter = EpisodeAdapter { episode ->
            val orientation = resources.configuration.orientation
            if (!TvUtils.isTv(this) && orientation == Configuration.ORIENTATION_PORTRAIT) {
                AlertDialog.Builder(this)
                    .setTitle("Ver episodio")
                    .setMessage("¿Deseas rotar a horizontal para una mejor experiencia?")
                    .setPositiveButton("Horizontal") { _, _ ->
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        playEpisode(episode)
                    }
                    .setNegativeButton("Vertical") { _, _ ->
                        playEpisode(episode)
                    }
                    .show()
            } else {
                playEpisode(episode)
            }
        }
        rvEpisodes.layoutManager = LinearLayoutManager(this)
        rvEpisodes.adapter = episodeAdapter

        loadSeriesInfo(seriesId)
    }

    private fun loadSeriesInfo(seriesId: String) {
        progressBar.visibility = android.view.View.VISIBLE
        lifecycleScope.launch {
            try {
                // With no current settings nothing loads, but the finally block still hides the
                // progress bar.
                val config = settings.current ?: return@launch
                allEpisodes = PlaylistRepository.fetchSeriesInfo(config, seriesId)
                // For episodes in seasons 2, 1, 2 and 3 this gives [1, 2, 3], so the first season
                // shown is 1.
                seasons = allEpisodes.map { it.seasonNumber }.distinct().sorted()
                // No episodes means no picker is set up and the episode list stays empty.
                if (seasons.isEmpty()) return@launch
                currentSeason = seasons.first()

                if (isTv) {
                    // TV: show season chips, hide spinner
                    spinnerSeason.visibility = android.view.View.GONE
                    rvSeasons.visibility = android.view.View.VISIBLE
                    rvSeasons.layoutManager = LinearLayoutManager(this@SeriesDetailActivity, RecyclerView.HORIZONTAL, false)
                    // The adapter highlights its first season, which matches currentSeason set
                    // just above.
                    seasonsAdapter = SeasonAdapter(seasons) { season ->
                        currentSeason = season
                        filterEpisodes()
                    }
                    rvSeasons.adapter = seasonsAdapter
                } else {
                    // Tablet / Phone: use spinner
                    spinnerSeason.visibility = android.view.View.VISIBLE
                    // Names are built from seasons in the same order, so a spinner position
                    // indexes seasons directly.
                    val seasonNames = seasons.map { "Temporada $it" }
                    val adapter = ArrayAdapter(this@SeriesDetailActivity, android.R.layout.simple_spinner_item, seasonNames)
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    spinnerSeason.adapter = adapter
                    spinnerSeason.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
                            currentSeason = seasons[position]
                            filterEpisodes()
                        }
                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    }
                }
                // The first fill shows the first season. Progress is fetched here because onResume
                // ran before allEpisodes was filled.
                filterEpisodes()
                updateEpisodeProgress()
            } catch (e: Exception) {
                // On failure only the message is logged; the list and pickers keep whatever state
                // they had reached.
                RemoteLog.e("SeriesDetail error", mapOf("error" to (e.message ?: "unknown")))
            } finally {
                progressBar.visibility = android.view.View.GONE
            }
        }
    }

    /** Filters episodes for the current season (call after [currentSeason] is set). */
    internal fun filterEpisodes() {
        // Matches on seasonNumber only, so episodes from other seasons stay in allEpisodes for
        // later switches.
        val filtered = allEpisodes.filter { it.seasonNumber == currentSeason }
        episodeAdapter.submitList(filtered)
    }

    /**
     * Sends contentType "episode" with the episode id, the same pair updateEpisodeProgress uses to
     * look up saved progress.
     */
    private fun playEpisode(episode: Episode) {
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("url", episode.streamUrl)
            putExtra("name", episode.title)
            putExtra("contentType", "episode")
            putExtra("contentId", episode.episodeId)
            putExtra("seriesId", seriesId)
            putExtra("poster", seriesPoster)
        }
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // The load shows the saved positions once the episodes arrive; on returning from the
        // player this refreshes them.
        updateEpisodeProgress()
    }

    /**
     * Builds a map keyed by episode id for the current settings id, and includes only episodes
     * that have saved progress. It covers all seasons, so switching seasons needs no new lookup.
     */
    private fun updateEpisodeProgress() {
        val pid = settings.currentId
        val progMap = mutableMapOf<String, SettingsStore.WatchProgress>()
        for (ep in allEpisodes) {
            val prog = settings.getWatchProgress("episode", pid, ep.episodeId)
            if (prog != null) progMap[ep.episodeId] = prog
        }
        episodeAdapter.setWatchProgress(progMap)
    }

    // ── Season chip adapter for TV ──

    private class SeasonAdapter(
        private val seasons: List<Int>,
        private val onClick: (Int) -> Unit
    ) : RecyclerView.Adapter<SeasonAdapter.ViewHolder>() {

        class ViewHolder(view: android.view.View) : RecyclerView.ViewHolder(view) {
            /**
             * The cast requires the root view of item_season_chip to be a TextView.
             */
            val text: TextView = view as TextView
        }

        /**
         * An empty season list falls back to 0, which matches no chip.
         */
        private var selectedSeason: Int = seasons.firstOrNull() ?: 0

        /**
         * Redraws only the previously selected row and the newly selected row. A season missing
         * from the list gives index -1 and is skipped.
         */
        fun select(season: Int) {
            val old = selectedSeason
            selectedSeason = season
            val oldIdx = seasons.indexOf(old)
            val newIdx = seasons.indexOf(selectedSeason)
            if (oldIdx >= 0) notifyItemChanged(oldIdx)
            if (newIdx >= 0) notifyItemChanged(newIdx)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_season_chip, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val season = seasons[position]
            holder.text.text = "Temporada $season"
            // The selected state lets the chip's drawable mark the current season.
            holder.text.isSelected = season == selectedSeason
            // Moves the highlight first, then tells the activity, which updates currentSeason and
            // refilters.
            holder.text.setOnClickListener {
                select(season)
                onClick(season)
            }
        }

        override fun getItemCount() = seasons.size
    }
}
