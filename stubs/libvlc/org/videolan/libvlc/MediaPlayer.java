// Stand-in for libVLC's MediaPlayer (org.videolan.android:libvlc-all), on the test class path ahead of the
// real AAR: libVLC's native libraries are Android's own and can't load on this JVM. It decodes nothing.
// play() opens the media (an HTTP request, or the file) on a worker thread; if that fails it reports
// EncounteredError, else Playing and the length, then the time passing on the main looper's clock, and
// EndReached at the end. The length it reports is set from outside, as with Robolectric's media shadows:
// mediaLengthMs, 0 meaning a live stream. Event type values are libVLC's own.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    /** The length of every media played next, in ms; 0 is a live stream. */
    public static volatile long mediaLengthMs = 0;

    public static class Event extends AbstractVLCEvent {
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int LengthChanged = 273;

        Event(int type, long arg) {
            super(type, arg);
        }

        Event(int type, float arg) {
            super(type, arg);
        }

        public long getTimeChanged() {
            return arg1;
        }

        public long getLengthChanged() {
            return arg1;
        }

        public float getBuffering() {
            return argf1;
        }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> {
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private boolean opened;
    private boolean playing;
    private long length;
    private long time;
    private long lastTick;
    private int generation;

    public MediaPlayer(ILibVLC libVLC) {
    }

    public void attachViews(VLCVideoLayout layout, DisplayManager displayManager, boolean subtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    public void setMedia(IMedia media) {
        this.media = (Media) media;
        opened = false;
        time = 0;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void play() {
        if (media == null || playing) return;
        if (opened) {
            startClock();
            return;
        }
        int run = ++generation;
        emit(new Event(Event.Buffering, 0f));
        Uri uri = media.getUri();
        new Thread(() -> {
            boolean ok = open(uri);
            handler.post(() -> {
                if (run != generation) return;
                if (!ok) {
                    emit(new Event(Event.EncounteredError, 0L));
                    return;
                }
                opened = true;
                length = mediaLengthMs;
                emit(new Event(Event.Buffering, 100f));
                startClock();
                emit(new Event(Event.LengthChanged, length));
            });
        }).start();
    }

    private static boolean open(Uri uri) {
        try {
            if ("file".equals(uri.getScheme())) return new File(uri.getPath()).isFile();
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(5000);
            try {
                return connection.getResponseCode() < 400;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }

    private void startClock() {
        playing = true;
        lastTick = SystemClock.uptimeMillis();
        emit(new Event(Event.Playing, 0L));
        handler.postDelayed(this::tick, 1000);
    }

    private void tick() {
        if (!playing) return;
        long now = SystemClock.uptimeMillis();
        time += now - lastTick;
        lastTick = now;
        if (length > 0 && time >= length) {
            time = length;
            playing = false;
            emit(new Event(Event.TimeChanged, time));
            emit(new Event(Event.EndReached, 0L));
            return;
        }
        emit(new Event(Event.TimeChanged, time));
        handler.postDelayed(this::tick, 1000);
    }

    private void emit(Event event) {
        if (listener != null) listener.onEvent(event);
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        handler.removeCallbacksAndMessages(null);
        emit(new Event(Event.Paused, 0L));
    }

    public void stop() {
        playing = false;
        generation++;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        return time;
    }

    public long setTime(long time) {
        this.time = time;
        return time;
    }

    public long getLength() {
        return length;
    }

    public void release() {
        stop();
        listener = null;
    }
}
