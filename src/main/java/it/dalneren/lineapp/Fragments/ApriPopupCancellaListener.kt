package it.dalneren.lineapp.Fragments

import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * "Elimina" in a board post's menu: closes the menu and deletes the post the menu was opened on.
 */
class ApriPopupCancellaListener(
    private val fragment: Fragment_dettaglio_scuola_bacheca,
    private val dialog: BottomSheetDialog
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        fragment.cancellaPost(fragment.postCorrente!!)
    }
}
