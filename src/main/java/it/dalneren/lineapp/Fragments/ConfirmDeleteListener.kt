package it.dalneren.lineapp.Fragments

import android.view.View

import androidx.appcompat.app.AlertDialog


internal class ConfirmDeleteListener(private val parent: OpenDeleteDialogListener, private val customDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        // Requests deletion of the current comment, passing the fragment's post or report id, then
        // closes the dialog.
        parent.fragment.cancellaCommento(parent.fragment.id)
        customDialog.dismiss()
    }
}
