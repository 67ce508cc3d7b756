package it.dalneren.lineapp.Fragments

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

class CancelShareClickListener (
    private val dialogBottom: Ref.ObjectRef<BottomSheetDialog>
): View.OnClickListener {
    /**
     * Only closes the sheet; nothing is shared.
     */
    override fun onClick(v: View?) {
        dialogBottom.element.dismiss()
    }
}
