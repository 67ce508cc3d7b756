/*
 * Each tap on the logo builds a new bottom sheet from fragment_popup_scelta_logo_scuola and wires
 * its three choices: library calls pickImage, camera calls takeImage and cancel does nothing, and
 * every choice dismisses the sheet.
 */
package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

import it.dalneren.lineapp.R

/**
 * The school logo picker: a bottom sheet offering the gallery or the camera. The chosen image
 * comes back in Fragment_aggiungi_scuola.onActivityResult.
 */
class LogoScuolaClickListener(private val fragment: Fragment_aggiungi_scuola, private val view: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        val dialog = BottomSheetDialog(fragment.context, R.style.CustomBottomSheetDialogTheme)
        // Inflated with a null parent because setContentView below makes the sheet its container.
        val popupView = fragment.layoutInflater.inflate(R.layout.fragment_popup_scelta_logo_scuola, null)

        popupView.findViewById<TextView>(R.id.text_view_path_libreria).setOnClickListener {
            fragment.pickImage()
            dialog.dismiss()
        }
        popupView.findViewById<TextView>(R.id.text_view_path_camera).setOnClickListener {
            fragment.takeImage()
            dialog.dismiss()
        }
        popupView.findViewById<TextView>(R.id.text_view_annulla_scelta_media).setOnClickListener {
            dialog.dismiss()
        }
        // The content is set only after all three listeners are attached, then the sheet is shown.
        dialog.setContentView(popupView)
        dialog.show()
    }
}
