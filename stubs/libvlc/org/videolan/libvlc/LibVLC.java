// Stand-in for libVLC (org.videolan.android:libvlc-all), whose native libraries can't load on the JVM:
// see MediaPlayer.java. It keeps the options it was given.
package org.videolan.libvlc;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {
    /** The last instance made, for tests to read its options. */
    public static volatile LibVLC last;

    public final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<>(options);
        last = this;
    }

    public void release() {
    }
}
