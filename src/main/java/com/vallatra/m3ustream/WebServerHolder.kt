package com.vallatra.m3ustream

import android.content.Context
import android.util.Log
import com.vallatra.m3ustream.data.SettingsStore
import fi.iki.elonen.NanoHTTPD

/**
 * Singleton holder for the Web Admin server.
 * Reference-counted: starts on first retain, stops on last release.
 */
object WebServerHolder {
    private const val TAG = "WebServerHolder"

    private var server: AdminServer? = null
    private var refCount = 0

    /**
     * Starts server if not running, increments refCount.
     */
    fun retain(context: Context) {
        // Every retain re-reads the port, so a retain after a port change restarts the server on
        // the new port.
        refCount++
        ensureStarted(context)
    }

    /**
     * Decrements refCount and stops the server when it reaches zero.
     */
    fun release(context: Context) {
        // Clamping keeps extra releases from driving the count negative, so the next retain counts
        // from zero.
        refCount = (refCount - 1).coerceAtLeast(0)
        if (refCount == 0) stop()
    }

    /**
     * Register a callback for data changes on the running server.
     */
    fun setOnDataChanged(fn: (() -> Unit)?) {
        // This applies only to the current instance. A server created by a later restart does not
        // get this callback.
        server?.setOnDataChanged(fn)
    }

    /** Returns true if the web server is currently running */
    fun isRunning(): Boolean {
        val s = server
        return s != null && s.isAlive
    }

    private fun ensureStarted(context: Context) {
        val settings = SettingsStore(context)
        val port = settings.serverPort

        // Check if already running with same port
        val s = server
        if (s != null && s.isAlive && s.listeningPort == port) return

        // Port changed or server not running — (re)start
        if (s != null && s.isAlive) stop()

        val newServer = AdminServer(context.applicationContext, settings)

        try {
            // On failure the new instance is stopped and the holder left empty, so isRunning() is
            // false and the next retain tries again.
            newServer.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
            server = newServer
            Log.i(TAG, "Web server started on port ${port}")
        } catch (e: Exception) {
            Log.e(TAG, "Web server failed to start", e)
            newServer.stop()
            server = null
        }
    }

    private fun stop() {
        server?.stop()
        server = null
    }
}
