/*
 * Tests the loading rules of the repository layer against the local provider. It covers the M3U
 * attribute parsing, the Xtream endpoints for live streams, movies, series and episodes, and the
 * error messages a failed load turns into. The repository functions are suspend functions, so each
 * test runs inside runBlocking.
 */
package com.vallatra.m3ustream

import com.vallatra.m3ustream.data.M3UParser
import com.vallatra.m3ustream.data.PlaylistRepository
import com.vallatra.m3ustream.model.Channel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** The parsing and error rules that loading a playlist rests on. */
class RepositoryTest : AppTest() {

    @Test
    fun m3uParserReadsAttributesAndDropsEntriesWithoutUrl() {
        // The last #EXTINF entry has no URL line after it, so it is dropped. The entry named
        // Suelto has no attributes, so its other Channel fields keep their defaults.
        assertEquals(listOf(Channel("Canal Uno", "http://example.invalid/1", "", "Noticias", "n1"),
            Channel("Cine Dos", "http://example.invalid/2", "", "Cine"),
            Channel("Suelto", "http://example.invalid/3")),
            M3UParser.parse(M3U + "#EXTINF:-1,Suelto\nhttp://example.invalid/3\n#EXTINF:-1,Sin URL\n"))
    }

    @Test
    fun xtreamServerWithATrailingSlashGivesStreamsMoviesSeriesAndEpisodes() = runBlocking {
        val config = xtream()
        assertEquals(provider.url("/live/user/pass/11").toString(), PlaylistRepository.fetchPlaylist(config)[0].url)
        val movie = PlaylistRepository.fetchMovies(config).single()
        assertEquals(listOf("51", "mp4", "Acción"), listOf(movie.vodId, movie.containerExtension, movie.category))
        assertEquals("71", PlaylistRepository.fetchSeries(config).single().seriesId)
        // Each episode title is built as season x episode, followed by " - " and the episode's own
        // title.
        assertEquals(listOf("711" to "1x1 - Piloto", "712" to "1x2 - Segundo", "721" to "2x1 - Regreso"),
            PlaylistRepository.fetchSeriesInfo(config, "71").map { it.episodeId to it.title })
        // An M3U config has no movie catalogue, so fetchMovies returns an empty list.
        assertEquals(emptyList<Any>(), PlaylistRepository.fetchMovies(m3u()))
        // Every request made to the provider, including those with the trailing-slash server, hit
        // /player_api.php.
        for (i in 0 until provider.requestCount) assertEquals("/player_api.php", provider.takeRequest().requestUrl!!.encodedPath)
    }

    @Test
    fun loadFailuresBecomeReadableMessages() = runBlocking {
        // Each config is paired with the message its load must fail with: a 404, an HTML page, a
        // list without channels, and rejected Xtream credentials.
        val failures = listOf(
            m3u().copy(server = provider.url("/missing").toString()) to "Endpoint no encontrado (HTTP 404)",
            m3u().copy(server = provider.url("/page").toString()) to "El servidor devolvió HTML en lugar de M3U",
            m3u().copy(server = provider.url("/empty.m3u").toString()) to "No se encontraron canales en la respuesta",
            xtream().copy(password = "x") to "Credenciales incorrectas: Cuenta vencida")
        for ((config, message) in failures) {
            assertEquals(message, runCatching { PlaylistRepository.fetchPlaylist(config) }.exceptionOrNull()?.message)
        }
        val unauthorized = runCatching { PlaylistRepository.fetchSeriesInfo(xtream().copy(password = "x"), "71") }
        // The series-info call with a bad password fails on the HTTP 401 status instead.
        assertEquals("Credenciales incorrectas (HTTP 401)", unauthorized.exceptionOrNull()?.message)
    }
}
