/*
 * Plays a stream with libVLC from intent extras (url, name, contentType, contentId, seriesId,
 * poster) and leaves when the URL is missing. startPlayback builds a fresh LibVLC and MediaPlayer
 * each time, after releasePlayer has torn down the previous ones. onPlayerEvent drives the
 * overlays, the seek bar and the time labels. For movies and episodes a saved position is read at
 * start and applied on the first Playing event. saveProgress stores the position when playback
 * moves by five seconds, on pause and at the end. Recording hands the URL to StreamRecorder, which
 * writes a .ts file under filesDir/recordings.
 */
package com.vallatra.m3ustream

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.vallatra.m3ustream.data.SettingsStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Plays a stream with libVLC. Movies and episodes resume from their saved position and keep their
 * progress and continue-watching entry; the playing stream can be recorded into the app's files.
 */
class PlayerActivity : AppCompatActivity() {

    private lateinit var settings: SettingsStore
    private lateinit var videoLayout: VLCVideoLayout
    private lateinit var btnPlayPause: ImageButton
    private lateinit var seekPosition: SeekBar
    private lateinit var tvCurrentTime: TextView
    private lateinit var tvTotalTime: TextView
    private lateinit var bufferingOverlay: View
    private lateinit var errorOverlay: View
    private var libVLC: LibVLC? = null
    private var player: MediaPlayer? = null
    /**
     * Created on first use; onDestroy's isRecording check creates it even if recording was never
     * used.
     */
    private val recorder by lazy { StreamRecorder(this) }

    private var url = ""
    private var name = ""
    private var contentType = ""
    private var contentId = ""
    private var seriesId = ""
    private var poster = ""
    /**
     * Position to jump to on the next Playing event; zero means from the start, and it is cleared
     * once used.
     */
    private var resumeAt = 0L
    private var positionMs = 0L
    private var lengthMs = 0L
    /**
     * Position at the last save, used to space saves at least SAVE_EVERY_MS of playback apart.
     */
    private var lastSavedMs = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        settings = SettingsStore(this)

        // run returns from onCreate, so the views and player are never set up for a missing URL.
        url = intent.getStringExtra("url") ?: run { finish(); return }
        name = intent.getStringExtra("name") ?: ""
        contentType = intent.getStringExtra("contentType") ?: "live"
        // Without a contentId the URL becomes the key for progress.
        contentId = intent.getStringExtra("contentId") ?: url
        seriesId = intent.getStringExtra("seriesId") ?: ""
        poster = intent.getStringExtra("poster") ?: ""
        if (keepsProgress()) {
            val saved = settings.getWatchProgress(contentType, settings.currentId, contentId)
            // A title already marked as seen starts again from the beginning.
            if (saved != null && !saved.completed) resumeAt = saved.positionMs
        }

        videoLayout = VLCVideoLayout(this)
        findViewById<FrameLayout>(R.id.vlcContainer).addView(videoLayout)
        btnPlayPause = findViewById(R.id.btnPlayPause)
        seekPosition = findViewById(R.id.seekPosition)
        tvCurrentTime = findViewById(R.id.tvCurrentTime)
        tvTotalTime = findViewById(R.id.tvTotalTime)
        bufferingOverlay = findViewById(R.id.bufferingOverlay)
        errorOverlay = findViewById(R.id.errorOverlay)

        btnPlayPause.setOnClickListener {
            // Does nothing until a player exists.
            player?.let { if (it.isPlaying) it.pause() else it.play() }
        }
        seekPosition.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // The seek happens only when the thumb is released; progress is in milliseconds
                // because max is set to the length in milliseconds.
                player?.time = (seekBar?.progress ?: 0).toLong()
            }
        })
        findViewById<View>(R.id.btnErrorRetry).setOnClickListener { startPlayback() }
        findViewById<View>(R.id.btnErrorBack).setOnClickListener { finish() }
        val btnRecord = findViewById<ImageButton>(R.id.btnRecord)
        // Only an HTTP stream can be recorded.
        btnRecord.visibility = if (url.startsWith("http")) View.VISIBLE else View.GONE
        btnRecord.setOnClickListener { toggleRecording(btnRecord) }

        startPlayback()
    }

    private fun keepsProgress() = contentType == "movie" || contentType == "episode"

    private fun startPlayback() {
        releasePlayer()
        errorOverlay.visibility = View.GONE
        bufferingOverlay.visibility = View.VISIBLE
        // Network caching comes from the buffer size setting; VLC reads this option in
        // milliseconds.
        val vlc = LibVLC(this, arrayListOf("--network-caching=${settings.getBufferSize()}"))
        val mediaPlayer = MediaPlayer(vlc)
        mediaPlayer.attachViews(videoLayout, null, false, false)
        val media = Media(vlc, Uri.parse(url))
        mediaPlayer.media = media
        // The player keeps its own reference to the media, so the local one is released at once.
        media.release()
        mediaPlayer.setEventListener { onPlayerEvent(it) }
        libVLC = vlc
        player = mediaPlayer
        mediaPlayer.play()
    }

    private fun onPlayerEvent(event: MediaPlayer.Event) {
        when (event.type) {
            MediaPlayer.Event.Buffering ->
                bufferingOverlay.visibility = if (event.buffering < 100f) View.VISIBLE else View.GONE
            MediaPlayer.Event.Playing -> {
                bufferingOverlay.visibility = View.GONE
                btnPlayPause.setImageResource(R.drawable.ic_pause)
                // The saved position is applied once playback has started and only once, so later
                // pauses and resumes do not jump back.
                if (resumeAt > 0) {
                    player?.time = resumeAt
                    resumeAt = 0
                }
            }
            MediaPlayer.Event.Paused -> btnPlayPause.setImageResource(R.drawable.ic_play)
            MediaPlayer.Event.LengthChanged -> {
                lengthMs = event.lengthChanged
                // Lengths are in milliseconds, so the Int fits lengths up to about 24 days.
                seekPosition.max = lengthMs.toInt()
                tvTotalTime.text = formatTime(lengthMs)
            }
            MediaPlayer.Event.TimeChanged -> {
                positionMs = event.timeChanged
                seekPosition.progress = positionMs.toInt()
                tvCurrentTime.text = formatTime(positionMs)
                // abs also counts backward jumps: last save at 10000 ms, now 15000 or 5000 ms,
                // saves either way.
                if (abs(positionMs - lastSavedMs) >= SAVE_EVERY_MS) saveProgress()
            }
            MediaPlayer.Event.EndReached -> {
                // Setting the position to the full length marks the title completed before
                // closing.
                positionMs = lengthMs
                saveProgress()
                finish()
            }
            MediaPlayer.Event.EncounteredError -> {
                bufferingOverlay.visibility = View.GONE
                errorOverlay.visibility = View.VISIBLE
            }
        }
    }

    /** Keeps the position of a movie or episode and its continue-watching entry; near the end it counts as seen. */
    private fun saveProgress() {
        // Live streams, torrents and unknown lengths are never saved, and lastSavedMs stays
        // unchanged for them.
        if (!keepsProgress() || lengthMs <= 0) return
        lastSavedMs = positionMs
        // For a 6,000,000 ms movie, any position from 5,700,000 ms counts as seen.
        val completed = positionMs >= lengthMs * COMPLETED_FRACTION
        val pid = settings.currentId
        settings.saveWatchProgress(contentType, pid, contentId, SettingsStore.WatchProgress(positionMs, lengthMs, completed))
        if (completed) {
            settings.removeContinueWatching(pid, contentType, contentId)
        } else {
            settings.saveContinueWatching(pid, SettingsStore.WatchEntry(contentId, contentType, name, url, poster,
                seriesId, positionMs, lengthMs))
        }
    }

    private fun toggleRecording(button: ImageButton) {
        if (recorder.isRecording()) {
            val file = recorder.stop()
            button.setImageResource(R.drawable.ic_record)
            Toast.makeText(this, "Grabación guardada: ${file?.name}", Toast.LENGTH_LONG).show()
            return
        }
        val dir = File(filesDir, "recordings").apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // Each run of characters outside A-Z, a-z and 0-9 in the name becomes one underscore,
        // followed by the timestamp and .ts.
        val file = File(dir, "${name.replace(Regex("[^A-Za-z0-9]+"), "_")}_$stamp.ts")
        // When start returns false, the button and state stay as they were.
        if (recorder.start(url, file)) {
            button.setImageResource(R.drawable.ic_stop)
            Toast.makeText(this, "Grabando: ${file.name}", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onPause() {
        super.onPause()
        // Saving on pause keeps the position when the user leaves the app or the screen.
        saveProgress()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any running recording is stopped before the player is released.
        if (recorder.isRecording()) recorder.stop()
        releasePlayer()
    }

    private fun releasePlayer() {
        player?.let {
            // The listener is removed first so no events reach onPlayerEvent during teardown.
            it.setEventListener(null)
            it.stop()
            it.detachViews()
            it.release()
        }
        libVLC?.release()
        player = null
        libVLC = null
    }

    /**
     * Hours are not wrapped: 3,725,000 ms gives 1:02:05.
     */
    private fun formatTime(ms: Long) = "%d:%02d:%02d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60)

    companion object {
        private const val SAVE_EVERY_MS = 5000L
        private const val COMPLETED_FRACTION = 0.95
    }
}
