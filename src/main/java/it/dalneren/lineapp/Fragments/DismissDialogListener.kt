/*
 * OpenDeleteDialogListener sets it on the cancel button; it holds only the dialog and ignores the
 * clicked view.
 */
package it.dalneren.lineapp.Fragments

import android.view.View

import androidx.appcompat.app.AlertDialog


/**
 * Closes the confirmation dialog without deleting.
 */
internal class DismissDialogListener(private val customDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        customDialog.dismiss()
    }
}
