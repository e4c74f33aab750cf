/*
 * Builds the settings screen, binding each control to a value in SettingsStore and writing changes
 * back as the user edits them. The buffer seek bar, grid-column radio group and web-server port
 * and token controls are all set from the store first, then given listeners that save new values.
 * An update check runs in the background and shows or hides the update section once it returns.
 * The settings store is created in onCreate before any listener or the update check can use it.
 */
package com.vallatra.m3ustream

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.vallatra.m3ustream.data.SettingsStore
import com.google.android.material.appbar.MaterialToolbar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : AppCompatActivity() {

    /**
     * Created in onCreate and then read by every listener and by checkForUpdate.
     */
    lateinit var settings: SettingsStore
    private lateinit var tvVersion: TextView
    private lateinit var updateSection: LinearLayout
    private lateinit var tvUpdateInfo: TextView
    private lateinit var btnUpdatePlayStore: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        settings = SettingsStore(this)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        // Update check views
        tvVersion = findViewById(R.id.tvVersion)
        updateSection = findViewById(R.id.updateSection)
        tvUpdateInfo = findViewById(R.id.tvUpdateInfo)
        btnUpdatePlayStore = findViewById(R.id.btnUpdatePlayStore)

        val currentVersion = UpdateChecker.getCurrentVersionName(this)
        tvVersion.text = "IPTV ALMI PLAYER v$currentVersion"

        btnUpdatePlayStore.setOnClickListener {
            // Clears any stored dismissal so a later check shows the update section again, unless
            // the update's versionCode is 0.
            settings.setDismissedUpdateCode(0)
            UpdateChecker.openPlayStore(this)
        }

        // Returns at once; the result arrives later on the main thread, after the rest of onCreate
        // has run.
        checkForUpdate()

        // Buffer slider (1000ms - 30000ms, step 500)
        val tvBufferSize = findViewById<TextView>(R.id.tvBufferSize)
        val seekBuffer = findViewById<SeekBar>(R.id.seekBuffer)

        val currentMs = settings.getBufferSize()
        // Turns milliseconds into a step index, so 5000 ms gives (5000 - 1000) / 500 = 8; clamping
        // to 58 keeps it within 1000 to 30000 ms.
        seekBuffer.progress = ((currentMs - 1000) / 500).coerceIn(0, 58)
        tvBufferSize.text = formatBuffer(currentMs)

        seekBuffer.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only the label changes while dragging; the value is saved once, in
                // onStopTrackingTouch.
                val ms = 1000 + progress * 500
                tvBufferSize.text = formatBuffer(ms)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // A null seek bar counts as progress 0, which saves 1000 ms.
                val ms = 1000 + (seekBar?.progress ?: 0) * 500
                settings.setBufferSize(ms)
            }
        })

        // Grid columns
        val radioGridColumns = findViewById<RadioGroup>(R.id.radioGridColumns)
        // Any stored value other than 3 selects the four-column option.
        if (settings.getGridColumns() == 3) {
            radioGridColumns.check(R.id.radioGrid3)
        } else {
            radioGridColumns.check(R.id.radioGrid4)
        }
        radioGridColumns.setOnCheckedChangeListener { _, checkedId ->
            settings.setGridColumns(if (checkedId == R.id.radioGrid3) 3 else 4)
        }

        // Web server port
        val etWebPort = findViewById<EditText>(R.id.etWebPort)
        val chkWebToken = findViewById<CheckBox>(R.id.chkWebToken)
        val tvWebToken = findViewById<TextView>(R.id.tvWebToken)
        val btnRegenerate = findViewById<Button>(R.id.btnRegenerateToken)

        etWebPort.setText(settings.serverPort.toString())
        chkWebToken.isChecked = settings.isWebTokenEnabled
        tvWebToken.text = settings.webToken

        btnRegenerate.setOnClickListener {
            settings.regenerateWebToken()
            tvWebToken.text = settings.webToken
            Toast.makeText(this, "Token regenerado", Toast.LENGTH_SHORT).show()
        }

        chkWebToken.setOnCheckedChangeListener { _, checked ->
            settings.isWebTokenEnabled = checked
            // Unchecking leaves the last token text on screen.
            if (checked) tvWebToken.text = settings.webToken
        }

        etWebPort.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) savePort(etWebPort)
        }
        // Returning false lets the default editor action, such as moving focus, still run.
        etWebPort.setOnEditorActionListener { _, _, _ ->
            savePort(etWebPort)
            false
        }
    }

    /**
     * Saves only ports from 1024 to 65535; "80", or text that isn't a number, puts the stored port
     * back into the field and shows a toast.
     */
    private fun savePort(et: EditText) {
        val value = et.text.toString().trim().toIntOrNull()
        if (value != null && (value in 1024..65535)) {
            settings.serverPort = value
        } else {
            et.setText(settings.serverPort.toString())
            Toast.makeText(this, "Puerto inválido (1024-65535)", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 2500 ms gives "2.5 s"; the decimal separator follows the default locale.
     */
    fun formatBuffer(ms: Int): String {
        val s = ms / 1000.0
        return "%.1f s".format(s)
    }

    private fun checkForUpdate() {
        // lifecycleScope cancels this coroutine when the activity is destroyed, so the views are
        // only touched while it is alive.
        lifecycleScope.launch {
            val update = withContext(Dispatchers.IO) {
                UpdateChecker.checkForUpdate(this@SettingsActivity)
            }
            if (update != null) {
                val dismissed = settings.getDismissedUpdateCode()
                // An update whose versionCode matches the dismissed one stays hidden, as does a
                // null result.
                if (dismissed != update.versionCode) {
                    updateSection.visibility = View.VISIBLE
                    tvUpdateInfo.text = getString(R.string.update_available, update.versionName)
                } else {
                    updateSection.visibility = View.GONE
                }
            } else {
                updateSection.visibility = View.GONE
            }
        }
    }
}
