/*
 * Loads playlist content for the app, either from an Xtream-style JSON API or by downloading a raw
 * M3U file. Each public suspend function moves to the IO dispatcher, normalizes the server and
 * URL-encodes the credentials. Xtream calls then check the login once, fetch a category list and a
 * stream list, and join them by category_id into model objects. All requests go through one shared
 * OkHttp client and httpGet. The singleton keeps the last successful login so that later calls
 * with the same server and credentials skip the check.
 */
package com.vallatra.m3ustream.data

import com.vallatra.m3ustream.RemoteLog
import com.vallatra.m3ustream.model.Channel
import com.vallatra.m3ustream.model.Episode
import com.vallatra.m3ustream.model.Movie
import com.vallatra.m3ustream.model.Series
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton, so the HTTP client and the cached login below are shared by every caller.
 */
object PlaylistRepository {

    private const val USER_AGENT = "IPTV Smarters/1.0"

    /**
     * Connect and read each time out after 30 seconds, and redirects are followed, so a playlist
     * URL that redirects still returns the final body.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Picks the source by config.type: only the exact value "xtream" uses the API, and any other
     * value, including an empty one, is treated as an M3U URL.
     */
    suspend fun fetchPlaylist(config: SettingsStore.Config): List<Channel> = withContext(Dispatchers.IO) {
        RemoteLog.i("Fetching playlist", mapOf("type" to config.type, "host" to extractHost(config.server)))

        try {
            val result = when (config.type) {
                "xtream" -> fetchXtreamApi(config)
                else -> fetchM3U(config)
            }

            // Categories are counted as distinct category strings, so channels that fell back to
            // the same default name count as one category.
            RemoteLog.i("Parsed OK", mapOf("channels" to "${result.size}", "categories" to "${result.map { it.category }.distinct().size}"))

            // An empty result is treated as an error, so callers never receive an empty channel
            // list from this function.
            if (result.isEmpty()) throw Exception("No se encontraron canales en la respuesta")
            result
        } catch (e: Exception) {
            // An empty playlist is rethrown without being reported
            if (!(e.message ?: "").startsWith("No se encontr")) {
                RemoteLog.e("Fetch failed", mapOf("error" to (e.message ?: "unknown")))
            }
            throw e
        }
    }

    /** Fetch movies (VOD) from Xtream API. Returns empty list for M3U. */
    suspend fun fetchMovies(config: SettingsStore.Config): List<Movie> = withContext(Dispatchers.IO) {
        // Movies exist only in the API, so any other config type returns an empty list without
        // making a request.
        if (config.type != "xtream") return@withContext emptyList()

        val server = fixScheme(config.server.trimEnd('/'))
        // The encoded credentials go into the query strings and into the stream path built below,
        // and they are also what ensureAuth compares against its cache.
        val username = URLEncoder.encode(config.username, "UTF-8")
        val password = URLEncoder.encode(config.password, "UTF-8")

        // The login check must run before the listing calls; when the cache matches, it makes no
        // request.
        ensureAuth(server, username, password)

        // Get VOD categories
        val catUrl = "$server/player_api.php?username=$username&password=$password&action=get_vod_categories"
        val catBody = httpGet(catUrl)
        val catJson = try { JSONArray(catBody) }
        catch (_: Exception) { throw Exception("Error al obtener categorías de películas") }

        // Maps category_id to its display name. If an id appears twice, the later name wins.
        val categoryMap = mutableMapOf<String, String>()
        for (i in 0 until catJson.length()) {
            val cat = catJson.getJSONObject(i)
            categoryMap[cat.getString("category_id")] = cat.getString("category_name")
        }

        // Get VOD streams
        val streamUrl = "$server/player_api.php?username=$username&password=$password&action=get_vod_streams"
        val streamBody = httpGet(streamUrl)
        val streamJson = try { JSONArray(streamBody) }
        catch (_: Exception) { throw Exception("Error al obtener películas") }

        val result = mutableListOf<Movie>()
        for (i in 0 until streamJson.length()) {
            val obj = streamJson.getJSONObject(i)
            // getString throws if stream_id or name is missing, and that exception aborts the
            // whole load rather than skipping one entry.
            val streamId = obj.getString("stream_id")
            val name = obj.getString("name")
            val catId = obj.optString("category_id", "")
            val logo = obj.optString("stream_icon", "")
            val rating = obj.optString("rating", "")
            val ext = obj.optString("container_extension", "")

            // The playable URL is built from the path, not returned by the server. For example,
            // stream 123 with extension mkv gives server/movie/user/pass/123.mkv. With no
            // extension the URL ends in "123.".
            val url = "$server/movie/$username/$password/$streamId.$ext"
            result.add(Movie(
                vodId = streamId,
                name = name,
                streamUrl = url,
                logo = logo,
                category = categoryMap[catId] ?: "Sin categoría",
                rating = rating,
                containerExtension = ext,
            ))
        }

        RemoteLog.i("Movies loaded", mapOf("count" to "${result.size}"))
        result
    }

    /** Fetch series (TV shows) from Xtream API. Returns empty list for M3U. */
    suspend fun fetchSeries(config: SettingsStore.Config): List<Series> = withContext(Dispatchers.IO) {
        // Same rule as for movies: only the API type has series.
        if (config.type != "xtream") return@withContext emptyList()

        val server = fixScheme(config.server.trimEnd('/'))
        val username = URLEncoder.encode(config.username, "UTF-8")
        val password = URLEncoder.encode(config.password, "UTF-8")

        ensureAuth(server, username, password)

        // Get series categories
        val catUrl = "$server/player_api.php?username=$username&password=$password&action=get_series_categories"
        val catBody = httpGet(catUrl)
        val catJson = try { JSONArray(catBody) }
        catch (_: Exception) { throw Exception("Error al obtener categorías de series") }

        val categoryMap = mutableMapOf<String, String>()
        for (i in 0 until catJson.length()) {
            val cat = catJson.getJSONObject(i)
            categoryMap[cat.getString("category_id")] = cat.getString("category_name")
        }

        // Get series list
        val seriesUrl = "$server/player_api.php?username=$username&password=$password&action=get_series"
        val seriesBody = httpGet(seriesUrl)
        val seriesJson = try { JSONArray(seriesBody) }
        catch (_: Exception) { throw Exception("Error al obtener series") }

        val result = mutableListOf<Series>()
        for (i in 0 until seriesJson.length()) {
            val obj = seriesJson.getJSONObject(i)
            // A series with no cover gets an empty poster string rather than null.
            val seriesId = obj.getString("series_id")
            val name = obj.getString("name")
            val logo = obj.optString("cover", "")
            val catId = obj.optString("category_id", "")
            val rating = obj.optString("rating", "")
            val plot = obj.optString("plot", "")

            result.add(Series(
                seriesId = seriesId,
                name = name,
                poster = logo,
                category = categoryMap[catId] ?: "Sin categoría",
                plot = plot,
                rating = rating,
            ))
        }

        RemoteLog.i("Series loaded", mapOf("count" to "${result.size}"))
        result
    }

    /** Fetch episodes for a specific series. */
    suspend fun fetchSeriesInfo(config: SettingsStore.Config, seriesId: String): List<Episode> = withContext(Dispatchers.IO) {
        // Unlike the other API calls, this one does not call ensureAuth, and seriesId is placed
        // into the query as given.
        val server = fixScheme(config.server.trimEnd('/'))
        val username = URLEncoder.encode(config.username, "UTF-8")
        val password = URLEncoder.encode(config.password, "UTF-8")

        val url = "$server/player_api.php?username=$username&password=$password&action=get_series_info&series_id=$seriesId"
        val body = httpGet(url)
        val json = try { JSONObject(body) }
        catch (_: Exception) { throw Exception("Error al obtener información de la serie") }

        val episodes = mutableListOf<Episode>()
        // A response without an "episodes" object yields an empty list instead of an error.
        val episodesObj = json.optJSONObject("episodes") ?: return@withContext episodes

        // Each key of "episodes" is one season whose value is an array of episodes.
        for (seasonKey in episodesObj.keys()) {
            val seasonArr = episodesObj.getJSONArray(seasonKey)
            for (j in 0 until seasonArr.length()) {
                val ep = seasonArr.getJSONObject(j)
                val epId = ep.getString("id")
                val epName = ep.optString("title", ep.optString("name", ""))
                // The season comes from the episode's own field. If that is missing or not a
                // number, the key is used, then 1. For example, season "2" gives 2, a missing
                // season under key "3" gives 3, and key "S1" with no usable field gives 1.
                val seasonNum = ep.optString("season", seasonKey).toIntOrNull() ?: seasonKey.toIntOrNull() ?: 1
                // A missing or non-numeric episode_num becomes 0, so such episodes sort first
                // within their season.
                val episodeNum = ep.optString("episode_num", "0").toIntOrNull() ?: 0
                val ext = ep.optString("container_extension", "")

                val url = "$server/series/$username/$password/$epId.$ext"
                episodes.add(Episode(
                    episodeId = epId,
                    name = epName,
                    seasonNumber = seasonNum,
                    episodeNumber = episodeNum,
                    streamUrl = url,
                    containerExtension = ext,
                    title = "${seasonNum}x$episodeNum - $epName",
                ))
            }
        }

        // Key iteration order is not guaranteed, so the list is sorted by season and then episode.
        // The sort is stable, so ties keep the server's order.
        episodes.sortedWith(compareBy({ it.seasonNumber }, { it.episodeNumber }))
    }

    /**
     * These three fields hold the last server and encoded credentials that passed the login check.
     * They are only written after a success.
     */
    private var cachedUser: String? = null
    private var cachedPass: String? = null
    private var cachedAuthBase: String? = null

    private fun ensureAuth(base: String, username: String, password: String) {
        // All three values must match the cached ones exactly. Any change, such as another server
        // or password, forces a new check.
        if (cachedAuthBase == base && cachedUser == username && cachedPass == password) return
        val testUrl = "$base/player_api.php?username=$username&password=$password"
        val body = httpGet(testUrl)
        val testJson = try { JSONObject(body) }
        catch (_: Exception) { throw Exception("Respuesta no válida del servidor") }
        // The login counts as valid only if user_info.auth is exactly 1. A missing user_info or a
        // missing auth value also fails. Any server message is appended to the error.
        if (testJson.optJSONObject("user_info")?.optInt("auth", 0) != 1) {
            val msg = testJson.optJSONObject("user_info")?.optString("message", "") ?: ""
            throw Exception("Credenciales incorrectas${if (msg.isNotEmpty()) ": $msg" else ""}")
        }
        // Stored only after success. A failed check throws before this line and leaves the earlier
        // cache unchanged.
        cachedAuthBase = base; cachedUser = username; cachedPass = password
    }

    /**
     * Blocking and not a suspend function, so it relies on fetchPlaylist having already switched
     * to the IO dispatcher.
     */
    private fun fetchXtreamApi(config: SettingsStore.Config): List<Channel> {
        val server = fixScheme(config.server.trimEnd('/'))
        val username = URLEncoder.encode(config.username, "UTF-8")
        val password = URLEncoder.encode(config.password, "UTF-8")

        // Test auth
        RemoteLog.i("Testing Xtream auth", mapOf("host" to extractHost(server)))
        ensureAuth(server, username, password)
        RemoteLog.i("Xtream auth OK")

        // Get categories
        val catUrl = "$server/player_api.php?username=$username&password=$password&action=get_live_categories"
        val catBody = httpGet(catUrl)
        val catJson = try { JSONArray(catBody) }
        catch (_: Exception) { throw Exception("Error al obtener categorías") }

        val categoryMap = mutableMapOf<String, String>()
        for (i in 0 until catJson.length()) {
            val cat = catJson.getJSONObject(i)
            categoryMap[cat.getString("category_id")] = cat.getString("category_name")
        }
        RemoteLog.i("Categories", mapOf("count" to "${categoryMap.size}"))

        // Get streams
        val streamUrl = "$server/player_api.php?username=$username&password=$password&action=get_live_streams"
        val streamBody = httpGet(streamUrl)
        val streamJson = try { JSONArray(streamBody) }
        catch (_: Exception) { throw Exception("Error al obtener canales") }

        val result = mutableListOf<Channel>()
        for (i in 0 until streamJson.length()) {
            val obj = streamJson.getJSONObject(i)
            val streamId = obj.getString("stream_id")
            val name = obj.getString("name")
            val catId = obj.optString("category_id", "")
            val logo = obj.optString("stream_icon", "")
            // Live URLs carry no file extension, unlike the movie and episode URLs.
            val url = "$server/live/$username/$password/$streamId"
            result.add(Channel(name, url, logo, categoryMap[catId] ?: "Sin categoría"))
        }
        RemoteLog.i("Streams loaded", mapOf("count" to "${result.size}"))
        return result
    }

    private fun fetchM3U(config: SettingsStore.Config): List<Channel> {
        // The M3U source uses config.server as the full playlist URL, without trimming or adding a
        // scheme.
        val url = config.server

        val playlist = httpGet(url)
        if (playlist.isBlank()) throw Exception("Respuesta vacía del servidor")

        // Check if the response looks like an error page
        if (playlist.trimStart().startsWith("<!DOCTYPE") || playlist.trimStart().startsWith("<html")) {
            throw Exception("El servidor devolvió HTML en lugar de M3U")
        }

        return M3UParser.parse(playlist)
    }

    private fun httpGet(url: String): String {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .build()
        // execute() blocks the calling thread. Every caller reaches it from inside
        // withContext(Dispatchers.IO).
        val response = client.newCall(request).execute()
        val code = response.code
        // The body is read before the status check, so the log line below also records the length
        // of error responses. A missing body becomes an empty string.
        val body = response.body?.string().orEmpty()
        RemoteLog.i("HTTP", mapOf("code" to "$code", "length" to "${body.length}"))
        if (!response.isSuccessful) {
            when (code) {
                // 401 and 403 are reported as a login failure, 404 as a missing endpoint, and any
                // other failing status by its code.
                401, 403 -> throw Exception("Credenciales incorrectas (HTTP $code)")
                404 -> throw Exception("Endpoint no encontrado (HTTP 404)")
                else -> throw Exception("Error HTTP $code")
            }
        }
        return body
    }

    private fun fixScheme(url: String): String {
        return if (url.startsWith("http://") || url.startsWith("https://")) url else "http://$url"
    }

    private fun extractHost(server: String): String {
        return try {
            // Used only for logging, so that the full server string is not written to the log.
            URL(server).host ?: server
        } catch (_: Exception) {
            // A string that URL rejects, for example "example.com/list" without a scheme, is
            // logged as its first 30 characters.
            server.take(30)
        }
    }
}
