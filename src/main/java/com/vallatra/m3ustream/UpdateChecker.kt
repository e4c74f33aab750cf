package com.vallatra.m3ustream

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.vallatra.m3ustream.data.SettingsStore
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Checks for app updates by reading version.json from the download server.
 */
object UpdateChecker {

    private const val VERSION_URL = "https://updates.example/download/version.json"
    private const val PLAY_STORE_PACKAGE = "com.vallatra.m3ustream"

    // Check interval: 6 hours
    const val CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L

    data class UpdateInfo(
        val versionName: String,
        val versionCode: Int,
        val changelog: String,
        val downloadUrl: String
    )

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Get current app versionCode */
    fun getCurrentVersionCode(context: Context): Int {
        return try {
            val pkg = context.packageManager.getPackageInfo(context.packageName, 0)
            // Any failure yields 0, so any positive remote versionCode then counts as newer.
            pkg.longVersionCode.toInt()
        } catch (_: Exception) { 0 }
    }

    /** Get current app versionName */
    fun getCurrentVersionName(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
    }

    /** Check if enough time has passed since last check */
    fun shouldCheck(context: Context): Boolean {
        val lastCheck = SettingsStore(context).lastUpdateCheck
        // The comparison is strict, so exactly 21,600,000 ms after the last check still gives
        // false.
        return System.currentTimeMillis() - lastCheck > CHECK_INTERVAL_MS
    }

    /**
     * Check for update. Returns UpdateInfo if a newer version exists, null otherwise.
     * Must be called from a background thread.
     */
    fun checkForUpdate(context: Context): UpdateInfo? {
        return try {
            val req = Request.Builder()
                .url(System.getProperty("m3ustream.update.url", VERSION_URL))
                .header("User-Agent", "M3UStream/${getCurrentVersionName(context)}")
                .build()
            val resp = client.newCall(req).execute()
            // A non-2xx status closes the response and returns null without saving the check time,
            // so the next shouldCheck() allows a retry.
            if (!resp.isSuccessful) { resp.close(); return null }

            val body = resp.body?.string() ?: return null
            val json = JSONObject(body)
            // This throws when versionCode is missing or not numeric. The catch below turns that
            // into null with no timestamp saved.
            val remoteCode = json.getInt("versionCode")
            val currentCode = getCurrentVersionCode(context)

            // Save check timestamp
            SettingsStore(context).lastUpdateCheck = System.currentTimeMillis()

            if (remoteCode > currentCode) {
                // Missing optional fields become empty strings, so downloadUrl may be empty.
                UpdateInfo(
                    versionName = json.optString("versionName", ""),
                    versionCode = remoteCode,
                    changelog = json.optString("changelog", ""),
                    downloadUrl = json.optString("downloadUrl", "")
                )
            } else null
        } catch (_: Exception) {
            null
        }
    }

    /** Open Play Store */
    fun openPlayStore(context: Context) {
        try {
            // If no app handles the market scheme, startActivity throws and the browser URL below
            // is used instead.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$PLAY_STORE_PACKAGE"))
            // NEW_TASK lets this start from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (_: Exception) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$PLAY_STORE_PACKAGE"))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
