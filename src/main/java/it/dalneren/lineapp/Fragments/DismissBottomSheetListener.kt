/*
 * Click listener that closes the BottomSheetDialog it holds, whichever view was clicked.
 */
package it.dalneren.lineapp.Fragments

import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class DismissBottomSheetListener(private val bottomSheetDialog: BottomSheetDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        bottomSheetDialog.dismiss()
    }
}
