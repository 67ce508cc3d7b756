/*
 * Builds the confirm dialog for deleting a comment from the shared custom dialog layout.
 * Confirming calls the deletion of whichever comment screen owns the listener, and either button
 * closes the dialog.
 */
package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetDialog

import it.dalneren.lineapp.R

/**
 * "Delete" in the comment popup of the post or forecast screen: closes the popup and asks for
 * confirmation; confirming deletes the comment chosen in apriPopUp.
 */
class ApriPopUpListener(private val fragment: Fragment, private val bottomSheetDialog: BottomSheetDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        // The sheet is closed first, so the confirm dialog is not stacked over it.
        bottomSheetDialog.dismiss()
        val dialogView = fragment.layoutInflater.inflate(R.layout.fragment_dialog_custom, null)
        val dialog = AlertDialog.Builder(fragment.requireContext()).setView(dialogView).create()
        dialog.show()
        // The background is set after show(), once the window exists, so that only the layout's
        // own background is visible.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialogView.findViewById<TextView>(R.id.textView_titolo_dialog).text = fragment.getString(R.string.delete_comment)
        dialogView.findViewById<TextView>(R.id.text_view_msg_dialog).text = fragment.getString(R.string.delete_comment_confirm)
        dialogView.findViewById<Button>(R.id.button_cancel_dialog).setOnClickListener { dialog.dismiss() }
        dialogView.findViewById<Button>(R.id.button_confirm_dialog).setOnClickListener {
            // A fragment of any other type only gets the dismiss, with no deletion.
            if (fragment is Fragment_commento_generico) fragment.cancellaCommento()
            if (fragment is Fragment_commento_previsione) fragment.cancellaCommento()
            dialog.dismiss()
        }
    }
}
