package it.dalneren.lineapp.Fragments

import android.view.View

import androidx.appcompat.app.AlertDialog

/**
 * Closes the delete-school confirmation without deleting.
 */
class cancelDialogListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
