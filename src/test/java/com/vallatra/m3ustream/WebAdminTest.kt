/*
 * Tests the web admin over real HTTP on a free local port while PlaylistsActivity is shown. call()
 * sends a GET, or a form POST when form fields are given, and returns the status code and body.
 * The tests check the pages, the stored playlists and the on-screen list, then token protection
 * and the TV screen's QR details. Each test stores the port in the settings before launching,
 * which the server is expected to use.
 */
package com.vallatra.m3ustream

import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.net.ServerSocket
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 15: the web admin, over real HTTP while PlaylistsActivity is shown. */
class WebAdminTest : AppTest() {

    private val client = OkHttpClient()
    /**
     * Binding port 0 and closing the socket picks a free port for the admin server.
     */
    private val port = ServerSocket(0).use { it.localPort }

    private fun call(path: String, form: Map<String, String>? = null): Pair<Int, String> {
        val request = Request.Builder().url("http://127.0.0.1:$port$path")
        if (form != null) request.post(FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build())
        // The response is closed by use(). The body is read as a string, which an HTTP response
        // always carries here.
        return client.newCall(request.build()).execute().use { it.code to it.body!!.string() }
    }

    @Test
    fun browserListsAddsAndDeletesAndTheScreenFollows() {
        settings.serverPort = port
        // Turning token protection off lets the calls below pass without a token.
        settings.isWebTokenEnabled = false
        settings.savePlaylist(m3u("Casa"))
        val list = launch(PlaylistsActivity::class.java)
        val rows = list.findViewById<RecyclerView>(R.id.rvPlaylists)
        assertTrue(call("/").second.contains("Casa"))

        val added = call("/add", mapOf("name" to "Oficina <b>", "type" to "xtream", "server" to "http://tv.invalid",
            "username" to "u", "password" to "p"))
        assertEquals(200, added.first)
        // The name "Oficina <b>" is shown HTML-escaped in the page but stored unchanged.
        assertTrue(added.second.contains("Oficina &lt;b&gt;"))
        assertEquals(listOf("xtream", "u", "p"), settings.loadAll()[1].let { listOf(it.type, it.username, it.password) })
        // The screen shows a playlist added over HTTP without being reopened.
        idleUntil { rows.adapter!!.itemCount == 2 }

        // An empty name is rejected with 400.
        assertEquals(400, call("/add", mapOf("name" to "", "server" to "x")).first)
        call("/delete", mapOf("id" to "m-Casa"))
        idleUntil { rows.adapter!!.itemCount == 1 }
        assertEquals(listOf("Oficina <b>"), settings.loadAll().map { it.name })
    }

    @Test
    fun withTokenProtectionOnlyTheRightTokenGetsIn() {
        settings.serverPort = port
        launch(PlaylistsActivity::class.java)
        // Token protection is left on. Requests with no token, a wrong token, or a POST without a
        // token all get 401, and nothing is saved.
        assertEquals(401, call("/").first)
        assertEquals(401, call("/?token=nope").first)
        assertEquals(401, call("/add", mapOf("name" to "A", "server" to "http://a.invalid")).first)
        assertFalse(settings.hasPlaylists())
        val page = call("/?token=${settings.webToken}")
        assertEquals(200, page.first)
        // The page embeds the token as a form field named "token", so its forms pass the check.
        assertTrue(page.second.contains("name=\"token\" value=\"${settings.webToken}\""))
    }

    @Test
    fun theTvScreenShowsTheQrUrlAndToken() {
        settings.serverPort = port
        // Reporting the leanback feature makes the list screen show the QR frame with the server
        // URL and the token.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val list = launch(PlaylistsActivity::class.java)
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.qrFrame).visibility)
        val url = list.findViewById<TextView>(R.id.tvQrUrl).text.toString()
        assertEquals(AdminServer.serverUrl(app, port), url)
        // The URL shown ends with the configured port and a slash.
        assertTrue(url.endsWith(":$port/"))
        assertEquals(settings.webToken, list.findViewById<TextView>(R.id.tvQrToken).text.toString())
        assertNotNull(list.findViewById<ImageView>(R.id.ivQrCode).drawable)
    }
}
