package it.dalneren.lineapp.Fragments

import android.view.View

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

internal class ConfirmDeleteListener(private val parent: OpenDeleteDialogListener, private val customDialog: Ref.ObjectRef<AlertDialog>) : View.OnClickListener {
    override fun onClick(v: View) {
        // Requests deletion of the comment identified by the fragment's id_2, then closes the
        // dialog.
        parent.fragment.cancellaCommento(parent.fragment.id_2)
        customDialog.element.dismiss()
    }
}
