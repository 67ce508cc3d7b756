/*
 * Closes the share bottom sheet it was given whenever the cancel option is tapped.
 */
package it.dalneren.lineapp.Fragments

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

class CancelShareClickListener (
    private val dialogBottom: BottomSheetDialog
): View.OnClickListener {
    override fun onClick(v: View?) {
        dialogBottom.dismiss()
    }
}
