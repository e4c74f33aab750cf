/*
 * Main screen that loads the current playlist and shows its live channels, movies and series by
 * category, plus a torrent list. onCreate sends the user to setup when no playlist exists, then
 * wires the adapters and tabs. onResume reloads whenever the current configuration differs from
 * the one last loaded. loadPlaylist fetches all three lists in a coroutine and then calls
 * showCategories and showContent. Those two share the tab, category, shown and unlocked fields.
 * Per-category settings can rename a channel category, move it to the Movies or Series tab, or
 * lock it behind a PIN that is unlocked once per load. The torrent tab polls TorrentManager
 * through a self-reposting handler task.
 */
package com.vallatra.m3ustream

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallatra.m3ustream.adapter.CategoryAdapter
import com.vallatra.m3ustream.adapter.ChannelAdapter
import com.vallatra.m3ustream.adapter.ContinueWatchingAdapter
import com.vallatra.m3ustream.adapter.MovieAdapter
import com.vallatra.m3ustream.adapter.SeriesAdapter
import com.vallatra.m3ustream.adapter.TorrentAdapter
import com.vallatra.m3ustream.data.PlaylistRepository
import com.vallatra.m3ustream.data.SettingsStore
import com.vallatra.m3ustream.model.CategoryConfig
import com.vallatra.m3ustream.model.Channel
import com.vallatra.m3ustream.model.Movie
import com.vallatra.m3ustream.model.Series
import com.google.android.material.appbar.MaterialToolbar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The main screen: live channels, movies, series and torrents of the current playlist, by category.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var settings: SettingsStore
    private lateinit var rvChannels: RecyclerView
    private lateinit var etSearch: EditText
    private lateinit var tvEmpty: TextView
    private lateinit var loadingOverlay: View
    private lateinit var categoryAdapter: CategoryAdapter
    private lateinit var channelAdapter: ChannelAdapter
    private lateinit var movieAdapter: MovieAdapter
    private lateinit var seriesAdapter: SeriesAdapter
    private lateinit var torrentAdapter: TorrentAdapter
    private lateinit var continueAdapter: ContinueWatchingAdapter

    /**
     * Maps tab views to the keys kept in tab and compared with a category's targetTab.
     */
    private val tabs = mapOf(R.id.tabLive to "live", R.id.tabMovies to "movies", R.id.tabSeries to "series",
        R.id.tabTorrents to "torrents")
    /**
     * The configuration the lists were last loaded for; onResume compares it with settings.current
     * to decide whether to reload.
     */
    private var loaded: SettingsStore.Config? = null
    /**
     * Message of the last failed load; while set it replaces the empty text in show until the next
     * load clears it.
     */
    private var loadError: String? = null
    private var channels: List<Channel> = emptyList()
    private var movies: List<Movie> = emptyList()
    private var series: List<Series> = emptyList()
    private var tab = "live"
    /**
     * Holds the original category name, never the display name, or ALL.
     */
    private var category = ALL
    /** Shown category name → original name, for the current tab. */
    private var shown: Map<String, String> = emptyMap()
    /** Locked categories opened with their PIN in this session. */
    private val unlocked = mutableSetOf<String>()

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms until removed; it is removed in onPause and when another tab is
     * selected.
     */
    private val torrentTick = object : Runnable {
        override fun run() {
            torrentAdapter.submitList(TorrentManager.get(this@MainActivity).list())
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = SettingsStore(this)
        RemoteLog.init(this)
        // Returning before setContentView leaves every lateinit view unset, so nothing after this
        // may run; onResume also checks isFinishing.
        if (!settings.hasPlaylists()) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        rvChannels = findViewById(R.id.rvChannels)
        etSearch = findViewById(R.id.etSearch)
        tvEmpty = findViewById(R.id.tvEmpty)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        val isTv = TvUtils.isTv(this)

        categoryAdapter = CategoryAdapter(onClick = { openCategory(it) }, onLongClick = { editCategory(it) })
        findViewById<RecyclerView>(R.id.rvCategories).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = categoryAdapter
        }
        // Live channels use their URL both as stream and as contentId. Toggling a favorite pushes
        // the whole updated favorite set back to the adapter.
        channelAdapter = ChannelAdapter(
            onClick = { channel ->
                channelAdapter.setPlayingUrl(channel.url)
                startPlayer(channel.url, channel.name, "live", channel.url, "", channel.logo)
            },
            onFavoriteClick = { channel ->
                settings.toggleFavoriteChannel(settings.currentId, channel.url)
                channelAdapter.setFavorites(settings.getFavoriteChannels(settings.currentId))
            },
            isTv = isTv
        )
        // Movies are keyed by vodId, the same key showMovieProgress uses to look up their saved
        // progress.
        movieAdapter = MovieAdapter({ startPlayer(it.streamUrl, it.name, "movie", it.vodId, "", it.logo) }, isTv)
        seriesAdapter = SeriesAdapter({ openSeries(it) }, isTv)
        torrentAdapter = TorrentAdapter(
            onPlay = { torrent ->
                val file = File(torrent.savePath, torrent.name).walk().filter { it.isFile }.maxByOrNull { it.length() }
                if (file != null) startPlayer(Uri.fromFile(file).toString(), torrent.name, "torrent", torrent.id, "", "")
            },
            onTogglePause = { TorrentManager.get(this).togglePause(it.id); refreshTorrents() },
            onDelete = { torrent ->
                AlertDialog.Builder(this)
                    .setTitle("Eliminar torrent")
                    .setMessage("¿Eliminar \"${torrent.name}\" y sus archivos?")
                    .setPositiveButton("Eliminar") { _, _ ->
                        TorrentManager.get(this).remove(torrent.id)
                        refreshTorrents()
                    }
                    .setNegativeButton("Cancelar", null)
                    .show()
            }
        )
        // A long press removes the entry and re-reads the list, hiding the section when it becomes
        // empty.
        continueAdapter = ContinueWatchingAdapter(
            onClick = { startPlayer(it.url, it.name, it.type, it.contentId, it.seriesId, it.poster) },
            onLongClick = {
                settings.removeContinueWatching(settings.currentId, it.type, it.contentId)
                showContinueWatching()
            }
        )
        findViewById<RecyclerView>(R.id.rvContinueWatching).apply {
            layoutManager = LinearLayoutManager(this@MainActivity, RecyclerView.HORIZONTAL, false)
            adapter = continueAdapter
        }

        tabs.forEach { (id, name) -> findViewById<View>(id).setOnClickListener { selectTab(name) } }
        etSearch.addTextChangedListener(object : TextWatcher {
            // Each edit of the search text filters the current tab again.
            override fun afterTextChanged(s: Editable?) = showContent()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        findViewById<View>(R.id.fabAddTorrent).setOnClickListener { askMagnet() }
        // Lists are still empty here; content appears once the loadPlaylist started from onResume
        // finishes.
        selectTab("live")
        checkForUpdate()
    }

    /** Shows the torrents now, then about once a second (one tick at a time) while the tab is shown. */
    private fun refreshTorrents() {
        // Removing any pending tick first keeps a single polling chain; post runs the first tick
        // at once.
        handler.removeCallbacks(torrentTick)
        handler.post(torrentTick)
    }

    override fun onResume() {
        super.onResume()
        if (isFinishing) return
        // A playlist switched, edited or deleted elsewhere is (re)loaded here.
        val current = settings.current
        if (current == null) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish()
            return
        }
        // Coming back from the player with the same configuration keeps the lists already fetched.
        if (current != loaded) loadPlaylist(current)
        (rvChannels.layoutManager as? GridLayoutManager)?.spanCount = settings.getGridColumns()
        showContinueWatching()
        showMovieProgress()
        // onPause removed the tick, so polling restarts when returning to the torrent tab.
        if (tab == "torrents") refreshTorrents()
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(torrentTick)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only when the activity is really finishing, not when it is recreated, are the torrents
        // shut down.
        if (isFinishing) TorrentManager.shutdown()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Refresh reloads the current playlist even when it has not changed.
            R.id.action_refresh -> settings.current?.let { loadPlaylist(it) }
            R.id.action_playlists -> startActivity(Intent(this, PlaylistsActivity::class.java))
            R.id.action_config -> startActivity(Intent(this, SettingsActivity::class.java))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    // ---------------- Loading ----------------

    private fun loadPlaylist(config: SettingsStore.Config) {
        // Set before the fetch, so a failed load still counts as loaded and onResume will not
        // retry it; only Refresh or a different configuration does.
        loaded = config
        loadError = null
        // Lists from the previous playlist are cleared and its PIN unlocks forgotten before
        // loading starts.
        channels = emptyList(); movies = emptyList(); series = emptyList()
        unlocked.clear()
        supportActionBar?.title = config.name
        channelAdapter.setFavorites(settings.getFavoriteChannels(config.id))
        loadingOverlay.visibility = View.VISIBLE
        // The three fetches run one after another, and a throw skips the rest: if fetchMovies
        // fails, channels stay filled while movies and series stay empty.
        lifecycleScope.launch {
            try {
                channels = PlaylistRepository.fetchPlaylist(config)
                movies = PlaylistRepository.fetchMovies(config)
                series = PlaylistRepository.fetchSeries(config)
            } catch (e: Exception) {
                loadError = e.message ?: "Error al cargar la lista"
                Toast.makeText(this@MainActivity, loadError, Toast.LENGTH_LONG).show()
            }
            // Runs after success and failure alike, so the overlay always hides and the error or
            // content is shown.
            loadingOverlay.visibility = View.GONE
            showMovieProgress()
            showCategories()
            showContent()
        }
    }

    private fun checkForUpdate() {
        if (!UpdateChecker.shouldCheck(this)) return
        lifecycleScope.launch {
            val update = withContext(Dispatchers.IO) { UpdateChecker.checkForUpdate(this@MainActivity) }
            // Nothing is offered when there is no update or the user already chose "Más tarde" for
            // this version code, which that button stores.
            if (update == null || update.versionCode == settings.getDismissedUpdateCode()) return@launch
            AlertDialog.Builder(this@MainActivity)
                .setTitle(getString(R.string.update_available, update.versionName))
                .setMessage(update.changelog)
                .setPositiveButton("Actualizar") { _, _ -> UpdateChecker.openPlayStore(this@MainActivity) }
                .setNegativeButton("Más tarde") { _, _ -> settings.setDismissedUpdateCode(update.versionCode) }
                .show()
        }
    }

    // ---------------- Tabs and categories ----------------

    private fun selectTab(name: String) {
        tab = name
        // Every tab switch goes back to ALL, since a category of one tab may not exist in another.
        category = ALL
        tabs.forEach { (id, tabName) ->
            findViewById<View>(id).setBackgroundColor(getColor(if (tabName == name) R.color.primary else R.color.surface))
        }
        val torrents = name == "torrents"
        findViewById<View>(R.id.fabAddTorrent).visibility = if (torrents) View.VISIBLE else View.GONE
        findViewById<View>(R.id.rvCategories).visibility = if (torrents) View.GONE else View.VISIBLE
        // Torrents are polled only while their tab is selected.
        if (torrents) refreshTorrents() else handler.removeCallbacks(torrentTick)
        showCategories()
        showContent()
    }

    /** The tab a live category shows under: its own setting, else Live. */
    private fun tabOf(category: String, configs: Map<String, CategoryConfig>) = configs[category]?.targetTab ?: "live"

    private fun showCategories() {
        val pid = settings.currentId
        val configs = settings.getCategoryConfigs(pid)
        // Movies and series start from their own categories; the live tab starts empty and gets
        // only channel categories.
        val own = when (tab) {
            "movies" -> movies.map { it.category }
            "series" -> series.map { it.category }
            else -> emptyList()
        }
        // Channel categories moved to this tab follow the tab's own ones, with first occurrences
        // kept: movie categories Acción and Drama plus a channel category Cine set to movies give
        // Acción, Drama, Cine.
        val names = (own + channels.map { it.category }.filter { tabOf(it, configs) == tab }).distinct()
        // Keys are display names, falling back to the original when blank; if two categories share
        // a display name, associateBy keeps the later one.
        shown = mapOf(ALL to ALL) + names.associateBy { configs[it]?.displayName?.ifBlank { null } ?: it }
        val favorites = settings.getFavoriteCategories(pid)
        categoryAdapter.submitList(shown.keys.toList())
        // Locked and favorite status are looked up by original name but handed to the adapter as
        // displayed names.
        categoryAdapter.setPinnedCategories(shown.filterValues { configs[it]?.pinHash?.isNotEmpty() == true }.keys)
        categoryAdapter.setFavoriteCategories(shown.filterValues { it in favorites }.keys)
        // Keeps the current category selected under its display name, or ALL when it no longer
        // belongs to this tab.
        categoryAdapter.select(shown.entries.firstOrNull { it.value == category }?.key ?: ALL)
    }

    private fun openCategory(shownName: String) {
        // A name that is not in shown does nothing.
        val original = shown[shownName] ?: return
        withCategoryPin(original) {
            category = original
            categoryAdapter.select(shownName)
            showContent()
        }
    }

    /** Runs [action] at once, or after the right PIN when the category is locked. */
    private fun withCategoryPin(original: String, action: () -> Unit) {
        val pinHash = settings.getCategoryConfigs(settings.currentId)[original]?.pinHash.orEmpty()
        // With no PIN, or once it was entered during this load, the action runs right away; a
        // wrong PIN only shows a toast and the action never runs.
        if (pinHash.isEmpty() || original in unlocked) return action()
        PinDialog.show(this, "Categoría protegida", { pin ->
            if (SettingsStore.hashPin(pin) == pinHash) {
                unlocked += original
                action()
            } else {
                Toast.makeText(this, "Contraseña incorrecta", Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun editCategory(shownName: String) {
        // ALL has no configuration of its own, so a long press on it does nothing.
        val original = shown[shownName]?.takeIf { it != ALL } ?: return
        withCategoryPin(original) {
            val pid = settings.currentId
            // An unconfigured category starts with its own name, the current tab and no PIN.
            val old = settings.getCategoryConfigs(pid)[original] ?: CategoryConfig(original, original, tab, "")
            val view = View.inflate(this, R.layout.dialog_category_config, null)
            view.findViewById<TextView>(R.id.tvOriginalName).text = original
            val etName = view.findViewById<EditText>(R.id.etDisplayName)
            etName.setText(old.displayName)
            val tabIds = mapOf("live" to R.id.radioTabLive, "movies" to R.id.radioTabMovies, "series" to R.id.radioTabSeries)
            val radio = view.findViewById<RadioGroup>(R.id.radioTargetTab)
            // A target tab with no radio button here falls back to Live.
            radio.check(tabIds[old.targetTab] ?: R.id.radioTabLive)
            val etPin = view.findViewById<EditText>(R.id.etCategoryPin)
            val chkRemovePin = view.findViewById<CheckBox>(R.id.chkRemovePin)
            val chkFavorite = view.findViewById<CheckBox>(R.id.chkFavorite)
            chkFavorite.isChecked = original in settings.getFavoriteCategories(pid)

            AlertDialog.Builder(this)
                .setTitle("Configurar categoría")
                .setView(view)
                .setPositiveButton("Guardar") { _, _ ->
                    val pin = etPin.text.toString().trim()
                    // Removing the PIN wins over a typed PIN; leaving the field empty keeps the
                    // existing hash.
                    val pinHash = when {
                        chkRemovePin.isChecked -> ""
                        pin.isNotEmpty() -> SettingsStore.hashPin(pin)
                        else -> old.pinHash
                    }
                    // Maps the checked radio button back to its tab key.
                    val targetTab = tabIds.entries.first { it.value == radio.checkedRadioButtonId }.key
                    // Clearing the name restores the original one.
                    val displayName = etName.text.toString().trim().ifEmpty { original }
                    settings.saveCategoryConfig(pid, CategoryConfig(original, displayName, targetTab, pinHash))
                    settings.setFavoriteCategory(pid, original, chkFavorite.isChecked)
                    // A newly set PIN locks the category again in this session, even if it was
                    // open.
                    if (pin.isNotEmpty()) unlocked -= original
                    showCategories()
                    showContent()
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }
    }

    // ---------------- Content ----------------

    private fun showContent() {
        // The torrent list itself is filled by torrentTick; a count of 1 keeps "No hay contenido"
        // from showing on this tab.
        if (tab == "torrents") return show(torrentAdapter, false, 1)
        val configs = settings.getCategoryConfigs(settings.currentId)
        val query = etSearch.text.toString().trim()
        // "Todos" leaves out the locked categories that were not opened with their PIN.
        fun visible(cat: String, name: String) = name.contains(query, ignoreCase = true) &&
            if (category == ALL) configs[cat]?.pinHash.isNullOrEmpty() || cat in unlocked else cat == category
        // When the chosen category is a channel category moved to this tab, the channel list is
        // shown instead of movies or series; under ALL the tab's own items are shown.
        val movedHere = channels.any { it.category == category && tabOf(it.category, configs) == tab }
        when {
            tab == "movies" && !movedHere -> {
                val list = movies.filter { visible(it.category, it.name) }
                movieAdapter.submitList(list)
                show(movieAdapter, true, list.size)
            }
            tab == "series" && !movedHere -> {
                val list = series.filter { visible(it.category, it.name) }
                seriesAdapter.submitList(list)
                show(seriesAdapter, true, list.size)
            }
            else -> {
                // Only channels whose category targets this tab are listed, so moved categories
                // disappear from Live.
                val list = channels.filter { tabOf(it.category, configs) == tab && visible(it.category, it.name) }
                channelAdapter.submitList(list)
                show(channelAdapter, false, list.size)
            }
        }
    }

    private fun show(adapter: RecyclerView.Adapter<*>, grid: Boolean, count: Int) {
        // The layout manager is replaced only when the adapter changes, which keeps the scroll
        // position of the list already shown.
        if (rvChannels.adapter !== adapter) {
            rvChannels.layoutManager =
                if (grid) GridLayoutManager(this, settings.getGridColumns()) else LinearLayoutManager(this)
            rvChannels.adapter = adapter
        }
        // A load error wins; "No hay contenido" waits until the loading overlay is hidden, so it
        // does not flash while fetching.
        val message = loadError ?: if (count == 0 && loadingOverlay.visibility != View.VISIBLE) "No hay contenido" else null
        tvEmpty.text = message
        tvEmpty.visibility = if (message != null) View.VISIBLE else View.GONE
    }

    private fun showMovieProgress() {
        val pid = settings.currentId
        // Builds vodId to progress for the movies that have saved progress.
        movieAdapter.setWatchProgress(movies.mapNotNull { movie ->
            settings.getWatchProgress("movie", pid, movie.vodId)?.let { movie.vodId to it }
        }.toMap())
    }

    private fun showContinueWatching() {
        val entries = settings.getContinueWatching(settings.currentId)
        continueAdapter.submitList(entries)
        findViewById<View>(R.id.continueWatchingSection).visibility = if (entries.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun openSeries(series: Series) {
        startActivity(Intent(this, SeriesDetailActivity::class.java)
            .putExtra("seriesId", series.seriesId)
            .putExtra("name", series.name)
            .putExtra("poster", series.poster)
            .putExtra("category", series.category)
            .putExtra("rating", series.rating))
    }

    /**
     * contentId is the key the player saves progress under; live channels pass their URL.
     */
    private fun startPlayer(url: String, name: String, type: String, contentId: String, seriesId: String, poster: String) {
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra("url", url)
            .putExtra("name", name)
            .putExtra("contentType", type)
            .putExtra("contentId", contentId)
            .putExtra("seriesId", seriesId)
            .putExtra("poster", poster))
    }

    private fun askMagnet() {
        val input = EditText(this)
        input.hint = "magnet:?xt=urn:btih:…"
        AlertDialog.Builder(this)
            .setTitle("Añadir torrent")
            .setView(input)
            .setPositiveButton("Añadir") { _, _ ->
                val magnet = input.text.toString().trim()
                // add is tried only for text starting with "magnet:?"; a false result from add
                // also shows the toast, and the list refreshes either way.
                if (!magnet.startsWith("magnet:?") || !TorrentManager.get(this).add(magnet)) {
                    Toast.makeText(this, "Enlace magnet no válido", Toast.LENGTH_LONG).show()
                }
                refreshTorrents()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    companion object {
        private const val ALL = "Todos"
    }
}
