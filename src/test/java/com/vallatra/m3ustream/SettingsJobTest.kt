/*
 * Tests the settings screen. A first launch shows the defaults; the test then changes the buffer,
 * grid, web port and token settings through their widgets and checks that the settings store took
 * each change. A second launch checks that the screen reads the stored values back. A second test
 * points the update check at the provider and checks when the update banner is shown.
 */
package com.vallatra.m3ustream

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 13: the settings screen. */
class SettingsJobTest : AppTest() {

    @Test
    fun settingsAreShownChangedAndKept() {
        var screen = launch(SettingsActivity::class.java)
        assertEquals("IPTV ALMI PLAYER v1.0", screen.findViewById<TextView>(R.id.tvVersion).text.toString())
        val seek = screen.findViewById<SeekBar>(R.id.seekBuffer)
        // The buffer bar starts at progress 8.
        assertEquals(8, seek.progress)
        seek.progress = 18
        // The buffer is saved when tracking stops, so the listener is called directly after
        // setting progress 18. That progress is stored as 10_000 ms.
        shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        assertEquals(10_000, settings.getBufferSize())
        screen.findViewById<View>(R.id.radioGrid3).performClick()
        assertEquals(3, settings.getGridColumns())

        val port = screen.findViewById<EditText>(R.id.etWebPort)
        // "80" is below 1024 and "abc" is not a number. Both are rejected with the toast, and the
        // field returns to the stored "8080".
        for (bad in listOf("80", "abc")) {
            port.setText(bad)
            port.onEditorAction(EditorInfo.IME_ACTION_DONE)
            assertEquals("Puerto inválido (1024-65535)", ShadowToast.getTextOfLatestToast())
            assertEquals("8080", port.text.toString())
        }
        port.setText("9090")
        port.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(9090, settings.serverPort)

        val token = settings.webToken
        // The token checkbox starts checked, so one click turns protection off. Regenerating then
        // gives a new token.
        screen.findViewById<CheckBox>(R.id.chkWebToken).performClick()
        screen.findViewById<View>(R.id.btnRegenerateToken).performClick()
        assertFalse(settings.isWebTokenEnabled)
        assertNotEquals(token, settings.webToken)

        screen = launch(SettingsActivity::class.java)
        assertEquals(18, screen.findViewById<SeekBar>(R.id.seekBuffer).progress)
        // The 10_000 ms buffer is shown back as "10.0 s".
        assertEquals("10.0 s", screen.findViewById<TextView>(R.id.tvBufferSize).text.toString())
        assertEquals("9090", screen.findViewById<EditText>(R.id.etWebPort).text.toString())
        assertFalse(screen.findViewById<CheckBox>(R.id.chkWebToken).isChecked)
        assertEquals(settings.webToken, screen.findViewById<TextView>(R.id.tvWebToken).text.toString())
    }

    @Test
    fun updateBannerShowsANewerVersionUnlessItWasDismissed() {
        System.setProperty("m3ustream.update.url", provider.url("/download/version.json").toString())
        try {
            val screen = launch(SettingsActivity::class.java)
            idleUntil { screen.findViewById<View>(R.id.updateSection).visibility == View.VISIBLE }
            // The provider serves version 2.0, which is newer, so the banner shows it.
            assertEquals("Nueva versión disponible: 2.0", screen.findViewById<TextView>(R.id.tvUpdateInfo).text.toString())

            // Dismissing code 2 and clearing the last check time makes the next screen check again
            // but keep the banner hidden.
            settings.setDismissedUpdateCode(2)
            settings.lastUpdateCheck = 0
            val again = launch(SettingsActivity::class.java)
            // A nonzero check time shows that the check finished. idle() then runs any UI work it
            // posted before visibility is read.
            idleUntil { settings.lastUpdateCheck != 0L }
            idle()
            assertEquals(View.GONE, again.findViewById<View>(R.id.updateSection).visibility)
        } finally {
            System.clearProperty("m3ustream.update.url")
        }
    }
}
