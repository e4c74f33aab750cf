/*
 * Shows a modal PIN prompt built from the dialog_pin layout and reports the result through
 * callbacks. onSuccess receives the trimmed, non-empty text, and onCancel runs when the user backs
 * out. The confirm button and the keyboard action key share one submit path, and the soft keyboard
 * is requested shortly after the dialog appears.
 */
package com.vallatra.m3ustream

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

object PinDialog {
    fun show(
        context: Context,
        title: String,
        onSuccess: (String) -> Unit,
        onCancel: (() -> Unit)? = null
    ) {
        val view = View.inflate(context, R.layout.dialog_pin, null)
        val dialog = AlertDialog.Builder(context).setView(view).setCancelable(true).create()
        // A transparent window background lets the inflated layout supply its own background
        // instead of the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val tvTitle = view.findViewById<TextView>(R.id.dialogTitle)
        val etPin = view.findViewById<EditText>(R.id.etPin)
        val btnCancel = view.findViewById<Button>(R.id.btnCancel)
        val btnConfirm = view.findViewById<Button>(R.id.btnConfirm)
        tvTitle.text = title

        // Whitespace-only input trims to empty, so it shows an inline error and leaves the dialog
        // open. onSuccess runs before dismiss, while the dialog is still on screen, whatever the
        // PIN turns out to be.
        fun submit() {
            val pin = etPin.text.toString().trim()
            if (pin.isNotEmpty()) {
                onSuccess(pin)
                dialog.dismiss()
            } else {
                etPin.error = "Introduce la contraseña"
            }
        }

        btnConfirm.setOnClickListener { submit() }
        btnCancel.setOnClickListener {
            // dismiss() does not fire the cancel listener, so onCancel runs once here. Back
            // presses and outside touches reach it through the cancel listener instead.
            dialog.dismiss()
            onCancel?.invoke()
        }
        // Returning true consumes every editor action, so the keyboard's action key submits the
        // PIN. A hardware Enter arrives as a key down and a key up; only the down submits.
        etPin.setOnEditorActionListener { _, _, event ->
            if (event == null || event.action == KeyEvent.ACTION_DOWN) submit()
            true
        }
        dialog.setOnCancelListener { onCancel?.invoke() }

        dialog.setOnShowListener {
            etPin.requestFocus()
            // The keyboard request is posted 150 ms after the dialog shows, once etPin has already
            // asked for focus.
            etPin.postDelayed({
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager
                imm.showSoftInput(etPin, InputMethodManager.SHOW_IMPLICIT)
            }, 150)
        }
        dialog.show()
    }
}
