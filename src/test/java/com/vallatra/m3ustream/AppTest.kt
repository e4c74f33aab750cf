/*
 * Base class for Robolectric tests that drive the app's screens. It launches and tracks activity
 * controllers, runs the main looper, and serves a fake provider from a MockWebServer that starts
 * the first time it is used. Helpers build Xtream and M3U playlist configs pointing at that
 * server, follow started intents into new activities and press dialog buttons. After each test,
 * closeAll destroys every launched activity, newest first, then shuts down the TorrentManager
 * singleton and the server if it was started.
 */
package com.vallatra.m3ustream

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.vallatra.m3ustream.data.SettingsStore
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Base of the app's tests: activities as the app starts them, and a small IPTV provider. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A new store on each access; all of them read the same preferences file, so the tests and the
     * app see each other's writes.
     */
    val settings get() = SettingsStore(app)
    /**
     * Every launched controller, so closeAll can destroy them and returnTo can find one by its
     * activity.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    /** Xtream (user "user", password "pass") and M3U (/list.m3u); any other path is a stream of a few bytes. */
    private val providerServer = lazy {
        // Built and started only the first time provider is read; closeAll checks isInitialized so
        // an unused server is not created just to shut it down.
        MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer(request)
            }
            start()
        }
    }
    val provider: MockWebServer by providerServer

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        // Fixed paths return at once; only /player_api.php falls through to the credential and
        // action checks below.
        when (url.encodedPath) {
            "/list.m3u" -> return MockResponse().setBody(M3U)
            "/missing" -> return MockResponse().setResponseCode(404)
            "/page" -> return MockResponse().setBody("<!DOCTYPE html><p>Error</p>")
            "/empty.m3u" -> return MockResponse().setBody("#EXTM3U\n")
            "/download/version.json" -> return MockResponse().setBody("""{"versionCode":2,"versionName":"2.0","changelog":"Mejoras"}""")
            "/live/user/pass/11" -> return MockResponse().setBody("stream-bytes").throttleBody(4, 1, TimeUnit.SECONDS)
            "/player_api.php" -> {}
            else -> return MockResponse().setBody("stream-bytes")
        }
        val action = url.queryParameter("action")
        // With a wrong password, the login call (no action) gets auth 0 with a message, and any
        // other action gets a 401.
        if (url.queryParameter("password") != "pass") {
            return if (action == null) MockResponse().setBody("""{"user_info":{"auth":0,"message":"Cuenta vencida"}}""")
            else MockResponse().setResponseCode(401)
        }
        // With the right password each action has a fixed body and unknown actions get an empty
        // array; get_series_info lists season 2 first and season 1's episodes in descending order.
        return MockResponse().setBody(when (action) {
            null -> """{"user_info":{"auth":1}}"""
            "get_live_categories" -> """[{"category_id":"1","category_name":"Noticias"},{"category_id":"2","category_name":"Deportes"}]"""
            "get_live_streams" -> """[{"stream_id":"11","name":"Canal 24","category_id":"1"},""" +
                """{"stream_id":"12","name":"Gol TV","category_id":"2"},{"stream_id":"13","name":"Tenis HD","category_id":"2"}]"""
            "get_vod_categories" -> """[{"category_id":"5","category_name":"Acción"}]"""
            "get_vod_streams" -> """[{"stream_id":"51","name":"La Película","category_id":"5","container_extension":"mp4"}]"""
            "get_series_categories" -> """[{"category_id":"7","category_name":"Drama"}]"""
            "get_series" -> """[{"series_id":"71","name":"La Serie","category_id":"7","rating":"8"}]"""
            "get_series_info" -> """{"episodes":{"2":[{"id":"721","episode_num":"1","title":"Regreso","container_extension":"mkv"}],""" +
                """"1":[{"id":"712","episode_num":"2","title":"Segundo","container_extension":"mkv"},""" +
                """{"id":"711","episode_num":"1","title":"Piloto","container_extension":"mkv"}]}}"""
            else -> "[]"
        })
    }

    /**
     * The id is "x-" plus the name, e.g. "x-Mi Xtream"; the server is the mock's root URL, and a
     * non-empty PIN is stored as its hash.
     */
    fun xtream(name: String = "Mi Xtream", pin: String = "", user: String = "user") = SettingsStore.Config(
        "x-$name", name, "xtream", provider.url("/").toString(), user, "pass",
        if (pin.isEmpty()) "" else SettingsStore.hashPin(pin))

    /**
     * Id is "m-" plus the name; the server is the mock's /list.m3u URL.
     */
    fun m3u(name: String = "Mi M3U") = SettingsStore.Config("m-$name", name, "m3u", provider.url("/list.m3u").toString())

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T {
        // setup runs create, start, post-create, resume and visible; setClass makes the intent
        // target cls even when it was started from another activity.
        val controller = Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup()
        controllers.add(controller)
        // Drains the work posted during startup before the activity is handed back.
        idle()
        return controller.get()
    }

    /** Starts the activity [from] asked for, checking that it is a [cls]. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        // Takes the next started intent off the queue, so successive calls follow successive
        // starts in order.
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing started")
        assertEquals(cls.name, intent.component!!.className)
        return launch(cls, intent)
    }

    /** Back on [activity] from a screen it opened. */
    fun returnTo(activity: Activity) {
        // Pausing then resuming the stored controller makes the activity's resume logic run again.
        controllers.first { it.get() === activity }.pause().resume()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, while background work (HTTP, engine) goes on. */
    fun idleUntil(seconds: Int = 10, done: () -> Boolean) {
        // Wall-clock loop: idles the looper, checks done, then sleeps 20 ms so background threads
        // can progress; fails the test when time runs out.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    fun RecyclerView.row(position: Int): View {
        idle()
        // Idles first so pending layout is done; a position that is not laid out has no holder and
        // the !! throws.
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * The cast fails if the latest dialog is not an AppCompat AlertDialog.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Presses the latest dialog's button (positive by default). */
    fun answer(button: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog().getButton(button).performClick()
        idle()
    }

    @After
    fun closeAll() {
        // Newest screens are torn down first, and runCatching keeps one failing teardown from
        // skipping the rest.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // Clears the TorrentManager singleton so the next test gets a fresh one.
        TorrentManager.shutdown()
        if (providerServer.isInitialized()) provider.shutdown()
    }

    companion object {
        /**
         * Two entries: the first has tvg attributes, the second has an #EXTVLCOPT line between its
         * #EXTINF and its URL.
         */
        const val M3U = "#EXTM3U\n#EXTINF:-1 tvg-id=\"n1\" tvg-logo=\"\" group-title=\"Noticias\",Canal Uno\n" +
            "http://example.invalid/1\n#EXTINF:-1 group-title=\"Cine\",Cine Dos\n#EXTVLCOPT:x\nhttp://example.invalid/2\n"
    }
}
