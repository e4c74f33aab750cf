/*
 * Lists the saved playlists and lets the user switch to, edit or delete one. It also shows the
 * admin web server's URL, QR code and optional token. onStart retains the shared web server and
 * registers a callback that refreshes the list when data changes. onStop clears that callback and
 * then releases the server, so each retain is paired with one release. On TV the QR panel stays on
 * screen and the add button is hidden. On other devices the QR is reached through an options-menu
 * dialog. Switching to a PIN-protected playlist first goes through PinDialog.
 */
package com.vallatra.m3ustream

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vallatra.m3ustream.adapter.PlaylistAdapter
import com.vallatra.m3ustream.data.SettingsStore
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

class PlaylistsActivity : AppCompatActivity() {

    /**
     * The playlist store supplies the list, the current id, PIN checks and the server port and
     * token settings.
     */
    private lateinit var settings: SettingsStore
    private lateinit var adapter: PlaylistAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlists)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        settings = SettingsStore(this)
        RemoteLog.init(this)
        RemoteLog.i("PlaylistsActivity opened")

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        adapter = PlaylistAdapter(
            onLoad = { cfg -> loadPlaylist(cfg) },
            onEdit = { cfg -> editPlaylist(cfg) },
            onDelete = { cfg -> confirmDelete(cfg) }
        )
        val rv = findViewById<RecyclerView>(R.id.rvPlaylists)
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = adapter

        // Adding from this screen opens SetupActivity without a playlist_id extra, unlike
        // editPlaylist.
        if (TvUtils.isTv(this)) {
            findViewById<View>(R.id.fabAdd).visibility = View.GONE
        }
        findViewById<FloatingActionButton>(R.id.fabAdd).setOnClickListener {
            startActivity(Intent(this, SetupActivity::class.java))
        }
        // onStart runs right after this and refreshes again. That second call also picks up edits
        // made in SetupActivity when the user returns.
        refresh()
    }

    override fun onStart() {
        super.onStart()
        WebServerHolder.retain(this)
        // runOnUiThread moves the refresh onto the main thread, where the adapter must be updated,
        // whatever thread the server calls back on.
        WebServerHolder.setOnDataChanged { runOnUiThread { refresh() } }
        refresh()
        renderQr()
    }

    override fun onStop() {
        super.onStop()
        // The callback is cleared before the release, so a change reported after this point no
        // longer refreshes a stopped activity.
        WebServerHolder.setOnDataChanged(null)
        WebServerHolder.release(this)
    }

    // ---------------- QR / admin info (persistent on Android TV) ----------------

    private fun renderQr() {
        // A blank URL means there is no usable network address; the frame is hidden and nothing
        // else is filled in. On non-TV devices the frame is also hidden, but the overlay views are
        // still populated.
        val qrFrame = findViewById<View>(R.id.qrFrame)
        val qrInclude = findViewById<View>(R.id.qrOverlay)
        val port = settings.serverPort
        val url = AdminServer.serverUrl(this, port)
        val tokenEnabled = settings.isWebTokenEnabled
        val token = settings.webToken
        val hasNetwork = url.isNotBlank()

        if (!hasNetwork) {
            qrFrame.visibility = View.GONE
            return
        }

        if (TvUtils.isTv(this)) {
            qrFrame.visibility = View.VISIBLE
            qrInclude.visibility = View.VISIBLE
        } else {
            qrFrame.visibility = View.GONE
        }

        val iv = qrInclude.findViewById<ImageView>(R.id.ivQrCode)
        val tvToken = qrInclude.findViewById<TextView>(R.id.tvQrToken)
        val tvUrl = qrInclude.findViewById<TextView>(R.id.tvQrUrl)
        val tvHint = qrInclude.findViewById<TextView>(R.id.tvQrHint)

        val qrBitmap = generateQrBitmap(url)
        if (qrBitmap != null) iv.setImageBitmap(qrBitmap) else tvHint.text = "No se pudo generar el QR"
        // The token text is emptied when tokens are disabled, so a previously shown value does not
        // remain in the view.
        tvToken.text = if (tokenEnabled) token else ""
        tvToken.visibility = if (tokenEnabled) View.VISIBLE else View.GONE
        tvUrl.text = url
    }

    /**
     * Encodes the URL into a size×size matrix with a one-module quiet zone and copies each cell to
     * a pixel. With the default 512 that is 262,144 setPixel calls. Any exception is logged and
     * yields null, and callers then show a hint text instead of an image.
     */
    private fun generateQrBitmap(url: String, size: Int = 512): Bitmap? {
        return try {
            val hints = mapOf(EncodeHintType.MARGIN to 1)
            val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size, hints)
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            for (x in 0 until size) {
                for (y in 0 until size) {
                    // A set matrix cell is a dark module and is drawn black; every other cell is
                    // drawn white.
                    bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            bmp
        } catch (t: Exception) {
            RemoteLog.e("QR generation failed", mapOf("error" to (t.message ?: "")))
            null
        }
    }

    // ---------------- Options menu ("Show QR") — phones/tablets only ----------------

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // On TV the QR is already shown persistently — don't duplicate it in the menu.
        if (!TvUtils.isTv(this)) {
            menuInflater.inflate(R.menu.playlists_menu, menu)
        }
        // Returning true still displays the menu; on TV it is simply left empty.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_show_qr -> { showQrDialog(); true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Shows the admin URL, QR and token in a dialog.
    private fun showQrDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.view_qr_overlay, null)
        // The view is forced visible, as renderQr does for its included copy of this layout.
        view.visibility = View.VISIBLE
        val dens = resources.displayMetrics.density
        // The view is inflated without a parent, so explicit params are set. The width is 340 dp
        // in pixels, for example 680 px at density 2.0.
        view.layoutParams = ViewGroup.LayoutParams((340 * dens).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)

        val port = settings.serverPort
        val url = AdminServer.serverUrl(this, port)
        val tokenEnabled = settings.isWebTokenEnabled
        // The URL check runs after inflating. With no network address only a toast appears and no
        // dialog is built.
        if (url.isBlank()) {
            Toast.makeText(this, "Conéctate a una red para administrar", Toast.LENGTH_LONG).show()
            return
        }

        val iv = view.findViewById<ImageView>(R.id.ivQrCode)
        val tvToken = view.findViewById<TextView>(R.id.tvQrToken)
        val tvUrl = view.findViewById<TextView>(R.id.tvQrUrl)
        val tvHint = view.findViewById<TextView>(R.id.tvQrHint)
        val bitmap = generateQrBitmap(url)
        if (bitmap != null) iv.setImageBitmap(bitmap) else tvHint.text = "No se pudo generar el QR"
        val token = if (tokenEnabled) settings.webToken else ""
        tvToken.text = token
        tvToken.visibility = if (tokenEnabled) View.VISIBLE else View.GONE
        tvUrl.text = url

        AlertDialog.Builder(this)
            .setTitle("Administrar desde otro dispositivo")
            .setMessage("Escanea el QR desde un dispositivo en la misma red o abre la URL.")
            .setView(view)
            .setPositiveButton("Cerrar", null)
            .show()
    }

    // ---------------- List ----------------

    private fun refresh() {
        // loadAll is re-read on every call, so the list always reflects the store at that moment.
        // The current id is passed along with it.
        adapter.submitList(settings.loadAll(), settings.currentId)
    }

    private fun loadPlaylist(config: SettingsStore.Config) {
        // Choosing the playlist that is already active just returns to the previous screen and
        // asks for no PIN.
        if (config.id == settings.currentId) { finish(); return }
        if (settings.hasPin(config.id)) {
            // No onCancel is passed, so cancelling stays on this screen. A wrong PIN shows a toast
            // after the dialog has already closed, so the user must tap the playlist again.
            PinDialog.show(this, "Lista protegida", { pin ->
                if (settings.verifyPin(config.id, pin)) switchTo(config)
                else Toast.makeText(this, "Contraseña incorrecta", Toast.LENGTH_LONG).show()
            })
        } else {
            switchTo(config)
        }
    }

    private fun switchTo(config: SettingsStore.Config) {
        // currentId is saved before MainActivity starts so that it reads the new selection.
        // CLEAR_TOP removes any activities stacked above an existing MainActivity.
        settings.currentId = config.id
        val i = Intent(this, MainActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(i)
        finish()
    }

    private fun editPlaylist(config: SettingsStore.Config) {
        val i = Intent(this, SetupActivity::class.java)
        // The playlist_id extra is what separates editing an existing playlist from adding a new
        // one.
        i.putExtra("playlist_id", config.id)
        startActivity(i)
    }

    private fun confirmDelete(config: SettingsStore.Config) {
        AlertDialog.Builder(this)
            .setTitle("Eliminar lista")
            .setMessage("¿Eliminar \"${config.name}\"?")
            .setPositiveButton("Eliminar") { _, _ ->
                settings.removePlaylist(config.id)
                refresh()
                // Deleting the last playlist leaves nothing to list, so the user is sent to
                // SetupActivity and this screen closes.
                if (!settings.hasPlaylists()) {
                    startActivity(Intent(this, SetupActivity::class.java))
                    finish()
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
