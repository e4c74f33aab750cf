/*
 * Tests the update check and the remote log against a MockWebServer whose URL is passed in through
 * a system property. The property is set before any call and cleared in finally, so other tests do
 * not see it. Each test queues or reads HTTP traffic in order and checks both the parsed result
 * and what the settings store recorded.
 */
package com.vallatra.m3ustream

import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 16: the update check and the remote log, against a local server named by their settings. */
class OutsideServersTest : AppTest() {

    @Test
    fun updateCheckFindsOnlyANewerVersionAndKeepsItsInterval() {
        val server = MockWebServer()
        System.setProperty("m3ustream.update.url", server.url("/download/version.json").toString())
        try {
            // The four queued responses are served one per fetch in this order: newer version,
            // same-or-older version, malformed JSON, and HTTP 500.
            server.enqueue(MockResponse().setBody("""{"versionCode":3,"versionName":"3.0","changelog":"c"}"""))
            server.enqueue(MockResponse().setBody("""{"versionCode":1,"versionName":"1.0"}"""))
            server.enqueue(MockResponse().setBody("{no json"))
            server.enqueue(MockResponse().setResponseCode(500))
            assertTrue(UpdateChecker.shouldCheck(app))
            // versionCode 3 is newer, so the info comes back with the changelog "c" and an empty
            // last field, because the JSON has no fourth key.
            assertEquals(UpdateChecker.UpdateInfo("3.0", 3, "c", ""), UpdateChecker.checkForUpdate(app))
            // A successful check records its time, so a second check inside the interval is not
            // due.
            assertFalse(UpdateChecker.shouldCheck(app))
            // versionCode 1 is not newer than the build, which the log test reports as "1.0 (1)",
            // so no update is returned.
            assertNull(UpdateChecker.checkForUpdate(app))
            // Resetting the timestamp to 0 makes the following failures observable: if either of
            // them stored a time, the assertion below would fail.
            settings.lastUpdateCheck = 0
            assertNull(UpdateChecker.checkForUpdate(app))
            assertNull(UpdateChecker.checkForUpdate(app))
            assertEquals(0L, settings.lastUpdateCheck)
            // One second past CHECK_INTERVAL_MS is enough to make the check due again.
            settings.lastUpdateCheck = System.currentTimeMillis() - UpdateChecker.CHECK_INTERVAL_MS - 1000
            assertTrue(UpdateChecker.shouldCheck(app))
        } finally {
            System.clearProperty("m3ustream.update.url")
            server.shutdown()
        }
    }

    @Test
    fun remoteLogPostsEachEntryToTheLogService() {
        val server = MockWebServer()
        System.setProperty("m3ustream.log.url", server.url("/api/log").toString())
        try {
            RemoteLog.init(app)
            RemoteLog.e("Fallo de prueba", mapOf("canal" to 5))
            // Takes requests with a 5-second timeout each until one carries this message, so other
            // entries posted first are skipped. If a wait times out, the sequence ends and first()
            // throws.
            val entry = generateSequence { server.takeRequest(5, TimeUnit.SECONDS) }
                .map { JSONObject(it.body.readUtf8()) }.first { it.getString("message") == "Fallo de prueba" }
            assertEquals(listOf("m3ustream-android", "error", "1.0 (1)"),
                listOf("source", "level", "version").map { entry.getString(it) })
            // The context map is sent as a nested JSON string, and the Int 5 arrives as the string
            // "5".
            assertEquals("5", JSONObject(entry.getString("context")).getString("canal"))
        } finally {
            System.clearProperty("m3ustream.log.url")
            server.shutdown()
        }
    }
}
