package it.dalneren.lineapp.Fragments

import android.view.View

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

internal class ConfirmDeleteListener(private val parent: OpenDeleteDialogListener, private val customDialog: Ref.ObjectRef<AlertDialog>) : View.OnClickListener {
    override fun onClick(v: View) {
        // Requests deletion of the current comment, passing the fragment's post or report id, then
        // closes the dialog.
        parent.fragment.cancellaCommento(parent.fragment.id)
        customDialog.element.dismiss()
    }
}
