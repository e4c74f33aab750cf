/*
 * Persists playlists, the current playlist id, web admin and display settings, watch progress,
 * continue-watching lists, per-playlist category configs and favourites, and the torrent list in
 * one SharedPreferences file. Lists are stored as JSON array strings, one key each, and every
 * change reads the whole list, edits it and writes it all back. Per-playlist data lives under keys
 * that end with the playlist id, such as "continue_" plus the id. PINs for playlists are kept as
 * hex hashes from hashPin, and verifyPin compares against them.
 */
package com.vallatra.m3ustream.data

import android.content.Context
import com.vallatra.m3ustream.model.CategoryConfig
import com.vallatra.m3ustream.model.Torrent
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's settings, playlists and watch history, kept in SharedPreferences (lists as JSON).
 */
class SettingsStore(context: Context) {

    /**
     * Every instance opens the same named preferences file, so separate SettingsStore objects read
     * and write the same data.
     */
    private val prefs = context.getSharedPreferences("m3ustream", Context.MODE_PRIVATE)

    /** A playlist: type "xtream" (server, username, password) or M3U (server is the playlist URL). */
    data class Config(
        val id: String,
        val name: String,
        val type: String,
        val server: String,
        val username: String = "",
        val password: String = "",
        val pinHash: String = ""
    )

    /**
     * Positions are in milliseconds; completed is stored as given, not worked out from the two
     * positions.
     */
    data class WatchProgress(val positionMs: Long, val durationMs: Long, val completed: Boolean)

    /** A continue-watching row: what the player needs to resume it. */
    data class WatchEntry(
        val contentId: String,
        val type: String,
        val name: String,
        val url: String,
        val poster: String,
        val seriesId: String,
        val positionMs: Long,
        val durationMs: Long
    )

    // ---------------- Playlists ----------------

    fun loadAll(): List<Config> = array("playlists").map {
        // id, name, type and server must be present or getString throws; the other fields fall
        // back to an empty string through optString.
        Config(it.getString("id"), it.getString("name"), it.getString("type"), it.getString("server"),
            it.optString("username"), it.optString("password"), it.optString("pinHash"))
    }

    /** Adds the playlist, or replaces the one with its id. The first playlist becomes current. */
    fun savePlaylist(config: Config) {
        val list = loadAll().toMutableList()
        val index = list.indexOfFirst { it.id == config.id }
        // A known id is replaced in place so the playlist keeps its position in the list; a new id
        // is appended at the end.
        if (index >= 0) list[index] = config else list.add(config)
        putArray("playlists", list.map {
            JSONObject().put("id", it.id).put("name", it.name).put("type", it.type).put("server", it.server)
                .put("username", it.username).put("password", it.password).put("pinHash", it.pinHash)
        })
        // current is null when currentId is empty or names no saved playlist, so the first
        // playlist saved, or any save after the current one is gone, becomes current.
        if (current == null) currentId = config.id
    }

    fun removePlaylist(id: String) {
        // Filters the raw JSON objects, so the remaining entries are written back unchanged.
        putArray("playlists", array("playlists").filter { it.getString("id") != id })
        // The current id moves only when the removed playlist was current: to the first remaining
        // playlist, or to an empty id when none remain.
        if (current == null) currentId = loadAll().firstOrNull()?.id ?: ""
    }

    fun hasPlaylists() = loadAll().isNotEmpty()

    /**
     * Parses the whole playlist list on each read; null when currentId matches no playlist.
     */
    val current: Config? get() = loadAll().find { it.id == currentId }

    var currentId: String
        get() = prefs.getString("current_id", "") ?: ""
        set(value) = prefs.edit().putString("current_id", value).apply()

    /**
     * False both for an unknown id and for a playlist with no stored hash.
     */
    fun hasPin(id: String) = loadAll().find { it.id == id }?.pinHash?.isNotEmpty() == true

    /**
     * An unknown id or a playlist with no stored hash always fails; otherwise the typed PIN is
     * hashed and compared with the stored hex.
     */
    fun verifyPin(id: String, pin: String) = loadAll().find { it.id == id }?.pinHash.let { !it.isNullOrEmpty() && it == hashPin(pin) }

    // ---------------- Web admin ----------------

    var serverPort: Int
        get() = prefs.getInt("server_port", 8080)
        set(value) = prefs.edit().putInt("server_port", value).apply()

    /**
     * Defaults to enabled when never set.
     */
    var isWebTokenEnabled: Boolean
        get() = prefs.getBoolean("web_token_enabled", true)
        set(value) = prefs.edit().putBoolean("web_token_enabled", value).apply()

    /** A random token, made on first use. */
    val webToken: String
        get() = prefs.getString("web_token", null) ?: regenerateWebToken()

    fun regenerateWebToken(): String {
        // Takes the first eight hex characters of a random UUID with its dashes removed, and
        // overwrites any stored token.
        val token = UUID.randomUUID().toString().replace("-", "").take(8)
        prefs.edit().putString("web_token", token).apply()
        return token
    }

    // ---------------- App settings ----------------

    var lastUpdateCheck: Long
        get() = prefs.getLong("last_update_check", 0L)
        set(value) = prefs.edit().putLong("last_update_check", value).apply()

    /**
     * Stored in milliseconds; 5000 when never set.
     */
    fun getBufferSize() = prefs.getInt("buffer_size", 5000)
    fun setBufferSize(ms: Int) = prefs.edit().putInt("buffer_size", ms).apply()

    /**
     * Defaults to 4 columns.
     */
    fun getGridColumns() = prefs.getInt("grid_columns", 4)
    fun setGridColumns(columns: Int) = prefs.edit().putInt("grid_columns", columns).apply()

    /**
     * 0 when no update has been dismissed.
     */
    fun getDismissedUpdateCode() = prefs.getInt("dismissed_update_code", 0)
    fun setDismissedUpdateCode(code: Int) = prefs.edit().putInt("dismissed_update_code", code).apply()

    // ---------------- Watch progress and continue watching ----------------

    fun getWatchProgress(type: String, playlistId: String, contentId: String): WatchProgress? {
        // The key joins type, playlist id and content id with underscores, e.g.
        // progress_movie_p1_51; a missing key returns null before any parsing.
        val json = JSONObject(prefs.getString("progress_${type}_${playlistId}_$contentId", null) ?: return null)
        return WatchProgress(json.getLong("position"), json.getLong("duration"), json.getBoolean("completed"))
    }

    fun saveWatchProgress(type: String, playlistId: String, contentId: String, progress: WatchProgress) {
        val json = JSONObject().put("position", progress.positionMs).put("duration", progress.durationMs)
            .put("completed", progress.completed)
        // Uses the same key scheme as getWatchProgress, so a new save overwrites the earlier
        // progress for that item.
        prefs.edit().putString("progress_${type}_${playlistId}_$contentId", json.toString()).apply()
    }

    /** Most recent first. */
    fun getContinueWatching(playlistId: String): List<WatchEntry> = array("continue_$playlistId").map {
        // Every field is required; an entry missing one makes getString throw.
        WatchEntry(it.getString("contentId"), it.getString("type"), it.getString("name"), it.getString("url"),
            it.getString("poster"), it.getString("seriesId"), it.getLong("positionMs"), it.getLong("durationMs"))
    }

    fun saveContinueWatching(playlistId: String, entry: WatchEntry) {
        // Entries are matched on content id and type together, so a movie and an episode sharing
        // an id are kept apart.
        val others = getContinueWatching(playlistId).filter { it.contentId != entry.contentId || it.type != entry.type }
        // The saved entry goes first, which keeps the list most recent first; the list is never
        // trimmed.
        putArray("continue_$playlistId", (listOf(entry) + others).map {
            JSONObject().put("contentId", it.contentId).put("type", it.type).put("name", it.name).put("url", it.url)
                .put("poster", it.poster).put("seriesId", it.seriesId).put("positionMs", it.positionMs)
                .put("durationMs", it.durationMs)
        })
    }

    fun removeContinueWatching(playlistId: String, type: String, contentId: String) {
        // Removes by the same content id and type pair that saveContinueWatching uses to match.
        putArray("continue_$playlistId", array("continue_$playlistId")
            .filter { it.getString("contentId") != contentId || it.getString("type") != type })
    }

    // ---------------- Categories and favourites, per playlist ----------------

    fun getCategoryConfigs(playlistId: String): Map<String, CategoryConfig> =
        array("categories_$playlistId").map {
            // Keyed by originalName; if two stored entries share one, associateBy keeps the later.
            CategoryConfig(it.getString("originalName"), it.getString("displayName"), it.getString("targetTab"),
                it.getString("pinHash"))
        }.associateBy { it.originalName }

    fun saveCategoryConfig(playlistId: String, config: CategoryConfig) {
        val others = getCategoryConfigs(playlistId).values.filter { it.originalName != config.originalName }
        // The changed config is appended after the others, so it moves to the end of the stored
        // array.
        putArray("categories_$playlistId", (others + config).map {
            JSONObject().put("originalName", it.originalName).put("displayName", it.displayName)
                .put("targetTab", it.targetTab).put("pinHash", it.pinHash)
        })
    }

    /**
     * Category names are stored in a string set per playlist.
     */
    fun getFavoriteCategories(playlistId: String): Set<String> = stringSet("favorite_categories_$playlistId")
    fun setFavoriteCategory(playlistId: String, name: String, favorite: Boolean) =
        toggle("favorite_categories_$playlistId", name, favorite)

    fun getFavoriteChannels(playlistId: String): Set<String> = stringSet("favorite_channels_$playlistId")
    /**
     * Flips membership: adds the URL when absent and removes it when present.
     */
    fun toggleFavoriteChannel(playlistId: String, url: String) =
        toggle("favorite_channels_$playlistId", url, url !in getFavoriteChannels(playlistId))

    // ---------------- Torrents ----------------

    fun loadTorrents(): List<Torrent> = array("torrents").map {
        // Only the stored fields come back; the constant zero arguments reset the values that are
        // not saved.
        Torrent(it.getString("id"), it.getString("magnetUri"), it.getString("name"), it.getString("savePath"),
            it.getString("state"), 0f, it.getLong("totalBytes"), 0L, 0L, it.getLong("addedAt"))
    }

    /**
     * Writes only id, magnet URI, name, save path, state, total size and add time.
     */
    fun saveTorrents(list: List<Torrent>) = putArray("torrents", list.map {
        JSONObject().put("id", it.id).put("magnetUri", it.magnetUri).put("name", it.name).put("savePath", it.savePath)
            .put("state", it.state).put("totalBytes", it.totalBytes).put("addedAt", it.addedAt)
    })

    // ---------------- helpers ----------------

    private fun array(key: String): List<JSONObject> {
        // A missing key reads as "[]", so an unset list is empty rather than an error.
        val json = JSONArray(prefs.getString(key, "[]"))
        return (0 until json.length()).map { json.getJSONObject(it) }
    }

    /**
     * apply writes to disk in the background, while the in-memory preferences already hold the new
     * value for the next read.
     */
    private fun putArray(key: String, items: List<JSONObject>) =
        prefs.edit().putString(key, JSONArray(items).toString()).apply()

    /**
     * Copies the set from getStringSet, since that returned set must not be changed in place.
     */
    private fun stringSet(key: String): Set<String> = prefs.getStringSet(key, emptySet())?.toSet() ?: emptySet()

    private fun toggle(key: String, value: String, present: Boolean) =
        prefs.edit().putStringSet(key, if (present) stringSet(key) + value else stringSet(key) - value).apply()

    /**
     * For a given PIN hashPin always gives the same 64-character lowercase hex string, which lets
     * verifyPin compare by equality.
     */
    companion object {
        /** PINs are kept only as this SHA-256 hash. */
        fun hashPin(pin: String): String =
            MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
