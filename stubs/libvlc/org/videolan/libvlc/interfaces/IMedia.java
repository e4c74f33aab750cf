// Stand-in for libVLC (org.videolan.android:libvlc-all), whose native libraries can't load on the JVM:
// see MediaPlayer.java.
package org.videolan.libvlc.interfaces;

public interface IMedia {
}
