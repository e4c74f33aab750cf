package com.vallatra.m3ustream

import android.content.Context
import bt.Bt
import bt.data.file.FileSystemStorage
import bt.magnet.MagnetUriParser
import bt.runtime.BtClient
import bt.runtime.BtRuntime
import bt.runtime.Config
import bt.torrent.TorrentSessionState
import com.vallatra.m3ustream.data.SettingsStore
import com.vallatra.m3ustream.model.Torrent
import java.io.File
import kotlin.concurrent.thread

/**
 * The app's torrents on the Bt engine: adds magnet links, keeps the list in SettingsStore and turns each
 * engine session into a [Torrent]. Every running torrent has a runtime of its own, because pausing means
 * shutting the runtime down (its threads with it); resuming starts a new one on the same folder, which
 * keeps the pieces already on disk.
 */
class TorrentManager private constructor(private val context: Context) {

    private class Session(val runtime: BtRuntime, val client: BtClient) {
        val startedAt = System.currentTimeMillis()
        var lastDownloaded = 0L
    }

    private val settings = SettingsStore(context)
    private val torrents = settings.loadTorrents().toMutableList()
    private val sessions = mutableMapOf<String, Session>()

    init {
        torrents.filter { it.state == "metadata" || it.state == "downloading" }.forEach { start(it) }
    }

    @Synchronized
    fun list(): List<Torrent> = torrents.toList()

    /** Adds a magnet link and starts it; false when it is not a valid magnet link. */
    @Synchronized
    fun add(magnet: String): Boolean {
        val uri = try { MagnetUriParser.lenientParser().parse(magnet) } catch (_: Exception) { return false }
        val id = uri.torrentId.toString()
        if (torrents.any { it.id == id }) return true
        val torrent = Torrent(id, magnet, uri.displayName.orElse(id), File(context.filesDir, "torrents/$id").path,
            "metadata", 0f, 0L, 0L, 0L, System.currentTimeMillis())
        torrents.add(torrent)
        start(torrent)
        return true
    }

    /** Pauses a running torrent; resumes a paused one, or one that failed. */
    @Synchronized
    fun togglePause(id: String) {
        val torrent = torrents.find { it.id == id } ?: return
        when (torrent.state) {
            "completed" -> return
            "paused", "error" -> start(torrent)
            else -> {
                stop(id)
                update(id) { it.copy(state = "paused", downloadSpeed = 0L, numPeers = 0) }
            }
        }
    }

    /** Stops the torrent and deletes it with its files. */
    @Synchronized
    fun remove(id: String) {
        stop(id)
        torrents.find { it.id == id }?.let { File(it.savePath).deleteRecursively() }
        torrents.removeAll { it.id == id }
        settings.saveTorrents(torrents)
    }

    private fun start(torrent: Torrent) {
        try {
            val config = Config().apply { acceptorPort = 0 }
            val runtime = BtRuntime.builder(config).disableLocalServiceDiscovery().disablePeerExchange().build()
            val client = Bt.client(runtime)
                .storage(FileSystemStorage(File(torrent.savePath).toPath()))
                .magnet(torrent.magnetUri)
                .afterTorrentFetched { meta ->
                    update(torrent.id) { it.copy(name = meta.name, totalBytes = meta.size, state = "downloading") }
                }
                .build()
            val session = Session(runtime, client)
            sessions[torrent.id] = session
            update(torrent.id) { it.copy(state = if (it.totalBytes > 0) "downloading" else "metadata") }
            client.startAsync({ state -> onState(torrent.id, session, state) }, 1000)
                .exceptionally { fail(torrent.id, session); null }
        } catch (e: Exception) {
            RemoteLog.e("Torrent start failed", mapOf("error" to (e.message ?: "")))
            update(torrent.id) { it.copy(state = "error") }
        }
    }

    @Synchronized
    private fun onState(id: String, session: Session, state: TorrentSessionState) {
        if (sessions[id] !== session) return
        val torrent = torrents.find { it.id == id } ?: return
        val speed = state.downloaded - session.lastDownloaded
        session.lastDownloaded = state.downloaded
        if (torrent.totalBytes == 0L) {
            if (System.currentTimeMillis() - session.startedAt > METADATA_TIMEOUT_MS) fail(id, session)
            return
        }
        val total = state.piecesTotal.coerceAtLeast(1)
        val done = state.piecesRemaining == 0
        update(id) {
            it.copy(
                state = if (done) "completed" else "downloading",
                progress = if (done) 1f else state.piecesComplete.toFloat() / total,
                downloadedBytes = if (done) it.totalBytes else it.totalBytes - state.left.coerceIn(0L, it.totalBytes),
                downloadSpeed = if (done) 0L else speed,
                numPeers = state.connectedPeers.size
            )
        }
        // The engine calls this from its own threads, so the runtime is shut down from another one.
        if (done) thread { synchronized(this) { if (sessions[id] === session) stop(id) } }
    }

    @Synchronized
    private fun fail(id: String, session: Session) {
        if (sessions[id] !== session) return
        thread { synchronized(this) { if (sessions[id] === session) stop(id) } }
        update(id) { it.copy(state = "error", downloadSpeed = 0L) }
    }

    private fun stop(id: String) {
        val session = sessions.remove(id) ?: return
        session.client.stop()
        session.runtime.shutdown()
    }

    @Synchronized
    private fun update(id: String, change: (Torrent) -> Torrent) {
        val index = torrents.indexOfFirst { it.id == id }
        if (index < 0) return
        val old = torrents[index]
        torrents[index] = change(old)
        if (torrents[index].state != old.state || torrents[index].name != old.name) settings.saveTorrents(torrents)
    }

    @Synchronized
    private fun stopAll() = sessions.keys.toList().forEach { stop(it) }

    companion object {
        private const val METADATA_TIMEOUT_MS = 120_000L
        private var instance: TorrentManager? = null

        @Synchronized
        fun get(context: Context) = instance ?: TorrentManager(context.applicationContext).also { instance = it }

        /** Stops every running torrent; their states stay saved, so the next [get] resumes them. */
        @Synchronized
        fun shutdown() {
            instance?.stopAll()
            instance = null
        }
    }
}
