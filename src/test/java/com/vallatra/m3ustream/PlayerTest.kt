/*
 * Drives PlayerActivity through resume and progress saving, error and retry, and recording. Each
 * test launches the player with an intent and advances the main looper. It then reads the result
 * from views, toasts, the files directory and the settings store. MediaPlayer.mediaLengthMs sets
 * the media length the player sees, and LibVLC.last exposes the options of the last LibVLC
 * created.
 */
package com.vallatra.m3ustream

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.vallatra.m3ustream.data.SettingsStore
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.MediaPlayer

/** Job 10: the player, on the libVLC stand-in. */
class PlayerTest : AppTest() {

    /**
     * The intent extras the player reads. contentId defaults to the URL, and the name "La
     * Película" is what recordings and continue-watching entries are named after.
     */
    private fun play(url: String, type: String = "live", contentId: String = url) = launch(PlayerActivity::class.java,
        Intent().putExtra("url", url).putExtra("name", "La Película").putExtra("contentType", type)
            .putExtra("contentId", contentId).putExtra("poster", "p.jpg"))

    private fun PlayerActivity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun movieResumesSavesProgressAndCompletesAtTheEnd() {
        settings.savePlaylist(xtream())
        settings.setBufferSize(8000)
        // Saved progress at 60 s of a 600 s movie, not completed, so the player should resume from
        // 60 s.
        settings.saveWatchProgress("movie", "x-Mi Xtream", "51", SettingsStore.WatchProgress(60_000, 600_000, false))
        MediaPlayer.mediaLengthMs = 600_000
        val url = provider.url("/movie/user/pass/51.mp4").toString()
        val player = play(url, "movie", "51")
        // The buffer size of 8000 set above reaches libVLC as its network-caching option.
        assertEquals(listOf("--network-caching=8000"), LibVLC.last.options)
        // 600_000 ms is shown as "0:10:00".
        idleUntil { player.findViewById<TextView>(R.id.tvTotalTime).text == "0:10:00" }

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_500))
        returnTo(player)
        val saved = settings.getWatchProgress("movie", "x-Mi Xtream", "51")!!
        // Resumed at 60 s plus about 10.5 s of looper time gives a position near 70 s. The 69 to
        // 71 s window allows for timing slack.
        assertTrue(saved.positionMs in 69_000..71_000 && saved.durationMs == 600_000L && !saved.completed)
        assertEquals(saved.positionMs.toInt(), player.findViewById<SeekBar>(R.id.seekPosition).progress)
        // The continue-watching entry carries the intent's name, URL and poster along with the
        // saved position.
        assertEquals(SettingsStore.WatchEntry("51", "movie", "La Película", url, "p.jpg", "", saved.positionMs, 600_000),
            settings.getContinueWatching("x-Mi Xtream").single())

        // Ten more minutes runs past the 600 s length. The progress is then marked completed, the
        // movie drops out of continue watching, and the player closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertTrue(settings.getWatchProgress("movie", "x-Mi Xtream", "51")!!.completed)
        assertTrue(settings.getContinueWatching("x-Mi Xtream").isEmpty())
        assertTrue(player.isFinishing)
    }

    @Test
    fun anUnplayableStreamShowsTheErrorAndRetryPlaysAgain() {
        MediaPlayer.mediaLengthMs = 0
        val clip = File(app.filesDir, "clip.ts")
        // The clip file does not exist yet, so with a zero media length the stream fails and the
        // error overlay appears.
        val player = play(android.net.Uri.fromFile(clip).toString())
        idleUntil { player.shows(R.id.errorOverlay) }

        // With the file now present, retry plays it and both overlays end hidden.
        clip.writeText("video")
        player.findViewById<View>(R.id.btnErrorRetry).performClick()
        idleUntil { !player.shows(R.id.bufferingOverlay) }
        assertTrue(!player.shows(R.id.errorOverlay))

        // Deleting the file makes the next retry fail again. The back button on the error overlay
        // then closes the player.
        clip.delete()
        player.findViewById<View>(R.id.btnErrorRetry).performClick()
        idleUntil { player.shows(R.id.errorOverlay) }
        player.findViewById<View>(R.id.btnErrorBack).performClick()
        assertTrue(player.isFinishing)
    }

    @Test
    fun recordingSavesTheServedStreamIntoTheAppFiles() {
        val player = play(provider.url("/live/user/pass/11").toString())
        val record = player.findViewById<View>(R.id.btnRecord)
        record.performClick()
        val dir = File(app.filesDir, "recordings")
        // Waits until exactly one recording exists and holds at least 4 bytes before stopping it.
        idleUntil { dir.listFiles()?.singleOrNull()?.length()?.let { it >= 4 } == true }
        record.performClick()
        val file = dir.listFiles()!!.single()
        assertEquals("Grabación guardada: ${file.name}", ShadowToast.getTextOfLatestToast())
        // The name "La Película" becomes "La_Pel_cula_": the space and the "í" are each replaced
        // by "_".
        assertTrue(file.name.startsWith("La_Pel_cula_"))
        // The pause lets any late write land before the content check. The file must hold only a
        // prefix of the served "stream-bytes".
        Thread.sleep(300)
        assertTrue("stream-bytes".startsWith(file.readText()))

        // Recording again at once: the stopped recording neither writes into nor ends the new one.
        record.performClick()
        // The new recording must eventually hold the full served body.
        idleUntil { dir.listFiles()!!.any { it.readText() == "stream-bytes" } }
    }
}
