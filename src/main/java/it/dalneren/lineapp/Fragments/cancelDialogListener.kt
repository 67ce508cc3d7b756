package it.dalneren.lineapp.Fragments

import android.view.View

import androidx.appcompat.app.AlertDialog

import it.dalneren.lineapp.UtilityClass.DisabilitaPulsanti

/**
 * Closes the delete-school confirmation without deleting, and hides the wait layout cancellaScuola
 * showed.
 */
class cancelDialogListener(private val dialog: AlertDialog, private val pulsanti: DisabilitaPulsanti) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        pulsanti.progress(false, "")
    }
}
