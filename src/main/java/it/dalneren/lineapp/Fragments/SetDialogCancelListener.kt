package it.dalneren.lineapp.Fragments

import android.view.View

import androidx.appcompat.app.AlertDialog

/**
 * Closes a confirmation dialog without doing what it asks.
 */
class SetDialogCancelListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
