/*
 * Sends testo as plain text through an ACTION_SEND chooser launched from the fragment, then
 * dismisses the share bottom sheet. Unlike the image option, it catches nothing, so an exception
 * from startActivity propagates out of the click.
 */
package it.dalneren.lineapp.Fragments

import android.content.Intent
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog
import it.dalneren.lineapp.R

class ShareTextClickListener (
    private val share: SharePopupClickListener,
    private val dialogBottom: BottomSheetDialog
): View.OnClickListener {

    override fun onClick(v: View?) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, share.testo)
        intent.type = "text/plain"
        share.fragment.startActivity(Intent.createChooser(intent,share.fragment.mainContext.getString(R.string.share)))

        dialogBottom.dismiss()
    }
}
