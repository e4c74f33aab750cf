/*
 * Writes each log message to Logcat and also posts it as JSON to a remote HTTP endpoint. The level
 * methods log locally right away and queue the upload on one background thread. Callers never wait
 * on the network, and entries go out one at a time in the order they were queued. init reads the
 * app version; entries sent before it report "unknown". Failures inside the upload task are only
 * written to Logcat.
 */
package com.vallatra.m3ustream

import android.content.Context
import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Sends log entries to the remote rdump log service.
 */
object RemoteLog {

    private const val TAG_LOCAL = "M3UStream"
    private const val BASE_URL = "https://logs.example/api/log"
    private const val SOURCE = "m3ustream-android"

    /**
     * These 5-second timeouts cap how long one request can hold the single sender thread. A
     * stalled request delays every entry queued behind it.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * A single-thread executor keeps uploads in submission order. Its queue has no size limit.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    private var appVersion: String = "unknown"
    private var enabled: Boolean = true

    fun init(context: Context) {
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // The version is formatted as "versionName (versionCode)"; a null versionName appears
            // as "null".
            appVersion = "${pInfo.versionName} (${pInfo.versionCode})"
        } catch (_: Exception) {
            appVersion = "unknown"
        }
    }

    fun d(message: String, extras: Map<String, Any>? = null) {
        Log.d(TAG_LOCAL, message)
        send("debug", message, extras)
    }

    fun i(message: String, extras: Map<String, Any>? = null) {
        Log.i(TAG_LOCAL, message)
        send("info", message, extras)
    }

    fun w(message: String, extras: Map<String, Any>? = null) {
        Log.w(TAG_LOCAL, message)
        send("warn", message, extras)
    }

    fun e(message: String, extras: Map<String, Any>? = null) {
        Log.e(TAG_LOCAL, message)
        send("error", message, extras)
    }

    private fun send(level: String, message: String, extras: Map<String, Any>?) {
        if (!enabled) return
        // The timestamp is read when the task runs, not when the level method was called. A
        // backlog therefore gives queued entries later times than their Logcat lines.
        executor.execute {
            try {
                val payload = JSONObject().apply {
                    put("source", SOURCE)
                    put("level", level)
                    put("message", message)
                    put("timestamp", System.currentTimeMillis())
                    put("version", appVersion)
                    val ctx = JSONObject()
                    ctx.put("version", appVersion)
                    // Extra values are sent as their toString() form. The context object is
                    // embedded as a JSON string, not a nested object, and repeats the top-level
                    // version.
                    extras?.forEach { (k, v) -> ctx.put(k, v.toString()) }
                    put("context", ctx.toString())
                }
                val request = Request.Builder()
                    .url(System.getProperty("m3ustream.log.url", BASE_URL))
                    .post(payload.toString().toRequestBody(jsonType))
                    .build()
                // use() closes the response, releasing its connection even when the status is not
                // a success.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w(TAG_LOCAL, "rdump responded with ${response.code}")
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG_LOCAL, "Failed to send log to rdump: ${e.message}")
            }
        }
    }
}
