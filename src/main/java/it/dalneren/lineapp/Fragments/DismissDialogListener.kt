package it.dalneren.lineapp.Fragments

import android.view.View

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

/**
 * Closes the confirmation dialog without deleting, reading the dialog from the shared reference at
 * click time.
 */
internal class DismissDialogListener(private val customDialog: Ref.ObjectRef<AlertDialog>) : View.OnClickListener {
    override fun onClick(v: View) {
        customDialog.element.dismiss()
    }
}
