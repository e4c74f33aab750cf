// Stand-in for libVLC (org.videolan.android:libvlc-all), whose native libraries can't load on the JVM:
// see MediaPlayer.java.
package org.videolan.libvlc;

import android.net.Uri;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    private final Uri uri;

    public Media(ILibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public void release() {
    }
}
