/*
 * Serves a small HTML admin page through NanoHTTPD on the port from settings, where playlist
 * configurations held in SettingsStore can be listed, added and removed. Every request goes
 * through serve. It parses a POST body, reduces the parameters to their first values and checks
 * the token. It then applies /add or /delete and renders the page again with list. The token a
 * request arrived with is written into hidden fields of every form, so the next POST passes the
 * same check. After each change the callback set through setOnDataChanged is run so the host can
 * reload its data.
 */
package com.vallatra.m3ustream

import android.content.Context
import android.text.TextUtils
import com.vallatra.m3ustream.data.SettingsStore
import fi.iki.elonen.NanoHTTPD
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID

/**
 * The web admin: a plain HTML page, served on the local network, that lists, adds and deletes playlists.
 * With token protection on, every request must carry the token as the "token" parameter.
 */
class AdminServer(private val context: Context, private val settings: SettingsStore) : NanoHTTPD(settings.serverPort) {

    /**
     * Run after a playlist is added or removed; while null, changes go unannounced. It runs on the
     * thread NanoHTTPD uses for the request, not necessarily the main thread.
     */
    private var onDataChanged: (() -> Unit)? = null

    fun setOnDataChanged(fn: (() -> Unit)?) {
        onDataChanged = fn
    }

    override fun serve(session: IHTTPSession): Response {
        // NanoHTTPD merges the form fields of a POST body into the parameters only after
        // parseBody; without it name, server and id would all read as empty. The map receives
        // temporary-file info and is then dropped.
        if (session.method == Method.POST) session.parseBody(HashMap())
        // A parameter may repeat; only its first value is kept, and a parameter with no value
        // becomes "".
        val params = session.parameters.mapValues { it.value.firstOrNull().orEmpty() }
        val token = params["token"].orEmpty()
        // With the token disabled every request passes; with it enabled, a request without one
        // compares "" against the stored token.
        if (settings.isWebTokenEnabled && token != settings.webToken) {
            return page(Response.Status.UNAUTHORIZED, "<h1>Token requerido</h1><form method=\"get\" action=\"/\">" +
                "<input name=\"token\" placeholder=\"Token\"> <button>Entrar</button></form>")
        }
        var message = ""
        // GET requests and POSTs to any other path change nothing and only render the list.
        if (session.method == Method.POST) when (session.uri) {
            "/add" -> {
                val name = params["name"].orEmpty().trim()
                val server = params["server"].orEmpty().trim()
                // Any type value other than exactly "xtream" is stored as an M3U list.
                val xtream = params["type"] == "xtream"
                if (name.isEmpty() || server.isEmpty()) {
                    return page(Response.Status.BAD_REQUEST, "<p>Faltan el nombre o el servidor.</p>" + list(token))
                }
                // Each add gets a fresh random id, so submitting the same name twice creates two
                // entries. Username and password are kept only for Xtream and stored as "" for
                // M3U; the password is not trimmed, the other fields are.
                settings.savePlaylist(SettingsStore.Config(UUID.randomUUID().toString(), name,
                    if (xtream) "xtream" else "m3u", server,
                    if (xtream) params["username"].orEmpty().trim() else "", if (xtream) params["password"].orEmpty() else ""))
                message = "<p>Lista añadida.</p>"
                onDataChanged?.invoke()
            }
            "/delete" -> {
                // A missing id passes "" to removePlaylist; the confirmation text is shown whether
                // or not anything matched.
                settings.removePlaylist(params["id"].orEmpty())
                message = "<p>Lista eliminada.</p>"
                onDataChanged?.invoke()
            }
        }
        return page(Response.Status.OK, message + list(token))
    }

    private fun list(token: String): String {
        // Hidden token field put into every form so that the delete and add POSTs carry the token
        // this page was opened with.
        val t = "<input type=\"hidden\" name=\"token\" value=\"${esc(token)}\">"
        // One table row per stored playlist, each with its own delete form posting that playlist's
        // id.
        val rows = settings.loadAll().joinToString("") {
            "<tr><td>${esc(it.name)}</td><td>${if (it.type == "xtream") "Xtream" else "M3U"}</td><td>${esc(it.server)}</td>" +
                "<td><form method=\"post\" action=\"/delete\">$t<input type=\"hidden\" name=\"id\" value=\"${esc(it.id)}\">" +
                "<button>Eliminar</button></form></td></tr>"
        }
        return "<h1>Listas</h1><table>$rows</table><h2>Añadir lista</h2><form method=\"post\" action=\"/add\">$t" +
            "<input name=\"name\" placeholder=\"Nombre\"> <select name=\"type\"><option value=\"m3u\">M3U</option>" +
            "<option value=\"xtream\">Xtream</option></select> <input name=\"server\" placeholder=\"Servidor o URL\"> " +
            "<input name=\"username\" placeholder=\"Usuario\"> <input name=\"password\" type=\"password\" " +
            "placeholder=\"Contraseña\"> <button>Añadir</button></form>"
    }

    private fun page(status: Response.Status, body: String): Response = newFixedLengthResponse(status,
        "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>M3UStream</title></head>" +
            "<body>$body</body></html>")

    /**
     * All stored text and the token go through this before being placed in HTML or attribute
     * values.
     */
    private fun esc(s: String): String = TextUtils.htmlEncode(s)

    companion object {
        /** http://<this device's IPv4 address on the network>:<port>/, or "" when there is no network. */
        fun serverUrl(context: Context, port: Int): String {
            // Takes the first IPv4 address of the first up, non-loopback interface in enumeration
            // order; a device with only IPv6 or loopback addresses gets "".
            val address = NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address } ?: return ""
            return "http://${address.hostAddress}:$port/"
        }
    }
}
