/*
 * Tests the playlist jobs through the real screens: adding M3U and Xtream playlists in
 * SetupActivity, editing and deleting from PlaylistsActivity, and switching to a PIN-protected
 * playlist. Each test fills fields or taps rows, then checks the settings store, the errors on the
 * fields, toasts, and which activity was started next. Dialog confirmation goes through the shared
 * answer() and dialog() helpers.
 */
package com.vallatra.m3ustream

import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 1-4: add, edit, delete and switch playlists. */
class PlaylistJobsTest : AppTest() {

    private fun SetupActivity.field(id: Int) = findViewById<EditText>(id)

    @Test
    fun firstStartAddsAnM3uPlaylistThatMainLoads() {
        // Without saved playlists, the start screen leads straight to setup.
        val setup = follow(launch(MainActivity::class.java), SetupActivity::class.java)
        // Saving with empty fields marks the name and server fields with errors and stores
        // nothing.
        setup.findViewById<Button>(R.id.btnSave).performClick()
        assertNotNull(setup.field(R.id.etName).error)
        assertNotNull(setup.field(R.id.etServer).error)
        assertFalse(settings.hasPlaylists())

        setup.field(R.id.etName).setText("Casa")
        setup.field(R.id.etServer).setText(provider.url("/list.m3u").toString())
        setup.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("Casa", settings.current!!.name)
        assertEquals("m3u", settings.current!!.type)

        val main = follow(setup, MainActivity::class.java)
        val channels = main.findViewById<RecyclerView>(R.id.rvChannels)
        // Waits for the playlist served at /list.m3u to load as two channels.
        idleUntil { channels.adapter?.itemCount == 2 }
    }

    @Test
    fun xtreamPlaylistNeedsUserAndPasswordAndKeepsOnlyThePinHash() {
        val setup = launch(SetupActivity::class.java)
        setup.findViewById<RadioButton>(R.id.radioXtream).performClick()
        setup.field(R.id.etName).setText("Xt")
        setup.field(R.id.etServer).setText(provider.url("/").toString())
        // An Xtream playlist also needs a username and a password; saving without them stores
        // nothing.
        setup.findViewById<Button>(R.id.btnSave).performClick()
        assertNotNull(setup.field(R.id.etUsername).error)
        assertNotNull(setup.field(R.id.etPassword).error)
        assertFalse(settings.hasPlaylists())

        setup.field(R.id.etUsername).setText("user")
        setup.field(R.id.etPassword).setText("pass")
        setup.field(R.id.etPin).setText("1234")
        setup.findViewById<Button>(R.id.btnSave).performClick()
        val saved = settings.current!!
        assertEquals(listOf("xtream", "user", "pass"), listOf(saved.type, saved.username, saved.password))
        // Only a hash of the PIN is kept. It is checked through verifyPin, which accepts "1234"
        // and rejects "4321".
        assertNotEquals("1234", saved.pinHash)
        assertTrue(settings.verifyPin(saved.id, "1234"))
        assertFalse(settings.verifyPin(saved.id, "4321"))
    }

    @Test
    fun editOpensSetupFilledAndSavesInPlace() {
        settings.savePlaylist(m3u("Vieja"))
        val list = launch(PlaylistsActivity::class.java)
        list.findViewById<RecyclerView>(R.id.rvPlaylists).row(0).findViewById<android.view.View>(R.id.btnEdit).performClick()
        val setup = follow(list, SetupActivity::class.java)
        assertEquals("Vieja", setup.field(R.id.etName).text.toString())
        setup.field(R.id.etName).setText("Nueva")
        setup.findViewById<Button>(R.id.btnSave).performClick()
        // The id "m-Vieja" survives the rename, so the edit replaced the entry instead of adding a
        // second one.
        assertEquals(listOf("m-Vieja" to "Nueva"), settings.loadAll().map { it.id to it.name })
        assertTrue(setup.isFinishing)
    }

    @Test
    fun deleteAsksAndTheLastOneLeadsToSetup() {
        settings.savePlaylist(m3u("A"))
        settings.savePlaylist(m3u("B"))
        val list = launch(PlaylistsActivity::class.java)
        val rows = list.findViewById<RecyclerView>(R.id.rvPlaylists)
        rows.row(0).findViewById<android.view.View>(R.id.btnDelete).performClick()
        // Confirms the delete dialog. Deleting A moves the current playlist to B, and no screen is
        // opened.
        answer()
        assertEquals(listOf("B"), settings.loadAll().map { it.name })
        assertEquals("m-B", settings.currentId)
        assertNull(org.robolectric.Shadows.shadowOf(list).nextStartedActivity)

        rows.row(0).findViewById<android.view.View>(R.id.btnDelete).performClick()
        // Deleting the last playlist leaves none, and the list screen then opens setup.
        answer()
        assertFalse(settings.hasPlaylists())
        follow(list, SetupActivity::class.java)
    }

    @Test
    fun switchingToAProtectedPlaylistAsksItsPin() {
        settings.savePlaylist(m3u("A"))
        settings.savePlaylist(xtream("B", pin = "1234"))
        val list = launch(PlaylistsActivity::class.java)
        // Tapping the second row (B) opens the PIN dialog. The lambda returns its PIN field so
        // that a later tap can reopen the dialog.
        val pinField = {
            list.findViewById<RecyclerView>(R.id.rvPlaylists).row(1).performClick()
            dialog().findViewById<EditText>(R.id.etPin)!!
        }
        var pin = pinField()
        // Confirming an empty PIN sets an error on the field.
        dialog().findViewById<Button>(R.id.btnConfirm)!!.performClick()
        assertNotNull(pin.error)

        pin.setText("0000")
        dialog().findViewById<Button>(R.id.btnConfirm)!!.performClick()
        // A wrong PIN shows this toast and leaves A as the current playlist.
        assertEquals("Contraseña incorrecta", ShadowToast.getTextOfLatestToast())
        assertEquals("m-A", settings.currentId)

        pin = pinField()
        pin.setText("1234")
        // Enter on a keyboard or remote comes as a key down and a key up, and switches once.
        pin.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        pin.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        assertEquals("x-B", settings.currentId)
        val main = follow(list, MainActivity::class.java)
        // After follow() took the one MainActivity start, nothing else was started, so the key
        // down and key up did not switch twice.
        assertNull(shadowOf(list).nextStartedActivity)
        // The main screen shows B's name as its title and loads B's three channels.
        idleUntil { main.supportActionBar?.title == "B" && main.findViewById<RecyclerView>(R.id.rvChannels).adapter?.itemCount == 3 }
    }
}
