/*
 * Builds a new share bottom sheet from fragment_popup_condividi on each click, with text, image
 * and cancel options. Each option creates its listener on the spot and passes it this object and
 * the dialog, so the text and image listeners reach the fragment and testo through it.
 */
package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import it.dalneren.lineapp.R

/**
 * Opens the share bottom sheet. testo is read only when the text option is clicked.
 */
class SharePopupClickListener(
    val fragment: Fragment_dettaglio_spot_mostra_immagine_gallery,
    val testo: String

) : View.OnClickListener {

    override fun onClick(view: View?) {

        // All three option listeners dismiss this same dialog instance.
        val dialogBottom = BottomSheetDialog(
            fragment.mainContext, R.style.CustomBottomSheetDialogTheme
        )
        // Inflated without a parent; setContentView below attaches it to the sheet.
        val popupView = fragment.layoutInflater.inflate(
            R.layout.fragment_popup_condividi,
            null
        )

        val buttonCondividiImmagine =
            popupView.findViewById<TextView>(R.id.text_view_condividi_immagine)
        val buttonCondividiTesto = popupView.findViewById<TextView>(R.id.text_view_condividi_post)
        val buttonAnnulla= popupView.findViewById<TextView>(R.id.text_view_annulla_popup_condividi)


        buttonCondividiTesto.setOnClickListener { v -> ShareTextClickListener(this,dialogBottom).onClick(v) }
        buttonCondividiImmagine.setOnClickListener {v -> ShareImageClickListener(this,dialogBottom).onClick(v)  }
        buttonAnnulla.setOnClickListener { v -> CancelShareClickListener(dialogBottom).onClick(v)  }

        dialogBottom.setContentView(popupView)
        // show is called only after all three listeners are set, so no option can be tapped before
        // it is wired.
        dialogBottom.show()
    }




}
