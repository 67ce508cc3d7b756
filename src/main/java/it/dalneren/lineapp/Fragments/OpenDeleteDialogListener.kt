/*
 * Click listener that swaps a bottom sheet for a confirmation dialog about deleting a comment. It
 * inflates fragment_dialog_custom and fills in the delete-comment title and message. It sets
 * DismissDialogListener on the cancel button and ConfirmDeleteListener on the confirm button, then
 * closes the bottom sheet. ConfirmDeleteListener reaches the fragment through this listener's
 * public fragment property.
 */
package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.android.material.bottomsheet.BottomSheetDialog

import it.dalneren.lineapp.R


internal class OpenDeleteDialogListener(
        val fragment: Fragment_commento_foto_gallery,
        private val bottomSheetDialog: BottomSheetDialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The !! throws if the fragment has no context when the click arrives.
        val builder = AlertDialog.Builder(fragment.context!!)
        val dialogView = fragment.layoutInflater.inflate(R.layout.fragment_dialog_custom, null)
        builder.setView(dialogView)
        // Both button listeners share this dialog, so it is created before either listener is
        // attached.
        val customDialog = builder.create()
        customDialog.show()
        // A transparent window background lets the custom layout's own background show instead of
        // the dialog's default frame.
        customDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val titoloDialog: TextView = dialogView.findViewById(R.id.textView_titolo_dialog)
        titoloDialog.text = fragment.context.getString(R.string.delete_comment)
        val messageDialog: TextView = dialogView.findViewById(R.id.text_view_msg_dialog)
        messageDialog.text = fragment.context.getString(R.string.delete_comment_confirm)
        val buttonCancel: Button = dialogView.findViewById(R.id.button_cancel_dialog)
        buttonCancel.setOnClickListener(DismissDialogListener(customDialog))
        val buttonConfirm: Button = dialogView.findViewById(R.id.button_confirm_dialog)
        buttonConfirm.setOnClickListener(ConfirmDeleteListener(this, customDialog))
        // The bottom sheet is closed only after the dialog is shown and both buttons are wired.
        bottomSheetDialog.dismiss()
    }

}
