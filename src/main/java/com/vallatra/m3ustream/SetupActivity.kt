/*
 * Lets the user fill in a playlist's name, type, server, credentials and optional PIN, checks the
 * required fields and stores the result through SettingsStore. onCreate looks up the playlist to
 * edit, fills the form from it and wires the type radio group to showTypeFields, which hides the
 * credential fields for M3U. save builds a Config that keeps the edited playlist's id and PIN hash
 * unless a new PIN is typed. For a new playlist it also makes it current and brings MainActivity
 * to the front before finishing.
 */
package com.vallatra.m3ustream

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import com.vallatra.m3ustream.data.SettingsStore
import com.google.android.material.appbar.MaterialToolbar
import java.util.UUID

/**
 * Adds a playlist, or edits the one whose id comes in the "playlist_id" extra.
 */
class SetupActivity : AppCompatActivity() {

    private lateinit var settings: SettingsStore
    /**
     * Null when adding; set in onCreate only when the extra's id matches a saved playlist, so an
     * unknown id behaves like adding a new one.
     */
    private var editing: SettingsStore.Config? = null
    private lateinit var etName: EditText
    private lateinit var radioType: RadioGroup
    private lateinit var etServer: EditText
    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var etPin: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)
        settings = SettingsStore(this)

        etName = findViewById(R.id.etName)
        radioType = findViewById(R.id.radioType)
        etServer = findViewById(R.id.etServer)
        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        etPin = findViewById(R.id.etPin)

        // Looked up before the toolbar title and the form are set, since both depend on whether a
        // playlist was found.
        editing = intent.getStringExtra("playlist_id")?.let { id -> settings.loadAll().find { it.id == id } }
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = if (editing != null) "Editar lista" else "Nueva lista"

        editing?.let {
            etName.setText(it.name)
            etServer.setText(it.server)
            etUsername.setText(it.username)
            etPassword.setText(it.password)
            // Any stored type other than "xtream" checks the M3U button.
            radioType.check(if (it.type == "xtream") R.id.radioXtream else R.id.radioM3u)
        }
        // Called once after filling the form so hints and visibility match the checked type before
        // the user changes anything.
        showTypeFields()
        radioType.setOnCheckedChangeListener { _, _ -> showTypeFields() }
        findViewById<Button>(R.id.btnSave).setOnClickListener { save() }
    }

    /**
     * With no button checked this is false, so the form behaves as M3U.
     */
    private fun isXtream() = radioType.checkedRadioButtonId == R.id.radioXtream

    private fun showTypeFields() {
        val xtream = isXtream()
        etServer.hint = if (xtream) "Servidor (http://host:puerto)" else "URL de la lista M3U"
        etUsername.visibility = if (xtream) View.VISIBLE else View.GONE
        etPassword.visibility = if (xtream) View.VISIBLE else View.GONE
    }

    private fun save() {
        val xtream = isXtream()
        // Username and password are required only for Xtream; for M3U the server field holds the
        // playlist URL.
        val required = if (xtream) listOf(etName, etServer, etUsername, etPassword) else listOf(etName, etServer)
        val empty = required.filter { it.text.toString().isBlank() }
        empty.forEach { it.error = "Campo obligatorio" }
        // Every blank required field gets its error before returning, so all missing fields are
        // flagged at once.
        if (empty.isNotEmpty()) return

        // A blank PIN keeps the one the playlist already has.
        val pin = etPin.text.toString().trim()
        // Text is trimmed except the password, which is kept as typed; M3U playlists store empty
        // credentials even if the hidden fields still hold text.
        val config = SettingsStore.Config(
            id = editing?.id ?: UUID.randomUUID().toString(),
            name = etName.text.toString().trim(),
            type = if (xtream) "xtream" else "m3u",
            server = etServer.text.toString().trim(),
            username = if (xtream) etUsername.text.toString().trim() else "",
            password = if (xtream) etPassword.text.toString() else "",
            pinHash = if (pin.isNotEmpty()) SettingsStore.hashPin(pin) else editing?.pinHash ?: ""
        )
        // savePlaylist replaces by id, so an edit overwrites the old entry instead of adding a
        // copy.
        settings.savePlaylist(config)
        // An edit returns to the list; a new playlist becomes current and is opened.
        if (editing == null) {
            settings.currentId = config.id
            // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
            // screens above it are closed.
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
        finish()
    }
}
