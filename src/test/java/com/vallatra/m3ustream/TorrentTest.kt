/*
 * Downloads a 1 MiB torrent by magnet link from a seeder on the loopback address, driving the
 * torrents tab of MainActivity. It runs the whole lifecycle: invalid links are rejected, and the
 * download waits for metadata, is paused, and is resumed once the seeder runs. The finished file
 * is checked byte for byte, then played and deleted. Real network threads run beside the paused
 * Robolectric looper, so status waits poll with wall-clock time.
 */
package com.vallatra.m3ustream

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import bt.Bt
import bt.data.file.FileSystemStorage
import bt.metainfo.MetadataService
import bt.runtime.BtRuntime
import bt.runtime.Config
import bt.torrent.maker.TorrentBuilder
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 12: a magnet link downloaded from a seeder on 127.0.0.1, paused, resumed, played and deleted. */
class TorrentTest : AppTest() {

    private lateinit var main: MainActivity
    /**
     * A getter, so each read looks up the list again on the current screen.
     */
    private val rows get() = main.findViewById<RecyclerView>(R.id.rvChannels)

    private fun addMagnet(magnet: String) {
        main.findViewById<View>(R.id.fabAddTorrent).performClick()
        idle()
        // Types the magnet into the first EditText found in the add dialog's view tree, then
        // confirms.
        dialog().window!!.decorView.editText()!!.setText(magnet)
        answer()
    }

    /**
     * A depth-first search that returns this view if it is an EditText, otherwise the first
     * EditText among its descendants, or null.
     */
    private fun View.editText(): EditText? = this as? EditText
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).editText() } }

    /**
     * Polls for up to 60 s of real time. Each round advances the main looper by 1 s, then sleeps
     * 100 ms so the torrent threads can progress. It ends once there is exactly one row with the
     * given status, and otherwise throws.
     */
    private fun waitForStatus(status: String) {
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            if (rows.adapter!!.itemCount == 1 &&
                rows.row(0).findViewById<TextView>(R.id.tvTorrentStatus).text == status) return
            Thread.sleep(100)
        }
        throw AssertionError("never $status")
    }

    @Test
    fun magnetFromALocalSeederDownloadsPausesResumesPlaysAndDeletes() {
        val seedDir = File(app.cacheDir, "seed").apply { mkdirs() }
        // 1 shl 20 is 1,048,576 random bytes, compared byte for byte after the download.
        val data = Random.nextBytes(1 shl 20)
        File(seedDir, "clip.bin").writeBytes(data)
        val torrent = MetadataService().fromByteArray(
            TorrentBuilder().rootPath(seedDir.toPath()).addFile(File(seedDir, "clip.bin").toPath()).build())
        // Binding port 0 and closing the socket yields a free port for the seeder to take later.
        val seedPort = ServerSocket(0).use { it.localPort }
        // The x.pe parameter names the seeder's loopback address and port as a peer, so the client
        // can find it without discovery.
        val magnet = "magnet:?xt=urn:btih:${torrent.torrentId}&dn=clip.bin&x.pe=127.0.0.1:$seedPort"

        settings.savePlaylist(m3u())
        main = launch(MainActivity::class.java)
        main.findViewById<View>(R.id.tabTorrents).performClick()
        addMagnet("http://no-es-un-magnet")
        assertEquals("Enlace magnet no válido", ShadowToast.getTextOfLatestToast())
        // A hash of "zz" is not valid, so the manager refuses it.
        assertFalse(TorrentManager.get(app).add("magnet:?xt=urn:btih:zz"))

        // No seeder yet: it waits for the metadata, and pauses.
        addMagnet(magnet)
        waitForStatus("Obteniendo metadatos")
        rows.row(0).findViewById<View>(R.id.btnTorrentPause).performClick()
        waitForStatus("En pausa")

        // The seeder listens only on loopback, with local discovery and peer exchange turned off.
        val seeder = BtRuntime.builder(Config().apply { acceptorPort = seedPort; acceptorAddress = java.net.InetAddress.getLoopbackAddress() })
            .disableLocalServiceDiscovery().disablePeerExchange().build()
        try {
            Bt.client(seeder).storage(FileSystemStorage(seedDir.toPath())).torrent { torrent }.build().startAsync()
            // The pause button resumes the paused torrent, which now finds the seeder.
            rows.row(0).findViewById<View>(R.id.btnTorrentPause).performClick()
            waitForStatus("Completado")
        } finally {
            seeder.shutdown()
        }
        val saved = TorrentManager.get(app).list().single()
        assertArrayEquals(data, File(saved.savePath, "clip.bin").readBytes())
        assertEquals("completed", settings.loadTorrents().single().state)

        rows.row(0).findViewById<View>(R.id.btnTorrentPlay).performClick()
        val player = follow(main, PlayerActivity::class.java)
        // The player is opened on the downloaded file itself.
        assertTrue(player.intent.getStringExtra("url")!!.endsWith("/clip.bin"))
        idleUntil { player.findViewById<View>(R.id.bufferingOverlay).visibility == View.GONE }
        assertEquals(View.GONE, player.findViewById<View>(R.id.errorOverlay).visibility)
        rows.row(0).findViewById<View>(R.id.btnTorrentDelete).performClick()
        answer()
        assertTrue(TorrentManager.get(app).list().isEmpty())
        // Deleting the torrent also removes its saved data.
        assertFalse(File(saved.savePath).exists())
    }
}
