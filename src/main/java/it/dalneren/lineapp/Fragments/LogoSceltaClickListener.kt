/*
 * Shows a bottom-sheet menu when the bound view is clicked, offering to pick an image from the
 * library or take one with the camera, both handed to the owning fragment, or to cancel. Every
 * option closes the sheet.
 */
package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import it.dalneren.lineapp.R

internal class LogoSceltaClickListener(private val fragment: Fragment_brevetti_dettaglio) : View.OnClickListener {
    override fun onClick(view: View) {
        // The non-null assertion throws if the fragment has no context, such as when it is
        // detached at click time.
        val dialog = BottomSheetDialog(fragment.context!!, R.style.CustomBottomSheetDialogTheme)
        // Inflated with no parent because setContentView below attaches the view to the dialog.
        val popupView = fragment.layoutInflater.inflate(R.layout.fragment_popup_scelta_logo_scuola, null)
        val sceltaLibreria = popupView.findViewById<TextView>(R.id.text_view_path_libreria)
        val sceltaCamera = popupView.findViewById<TextView>(R.id.text_view_path_camera)
        val abort = popupView.findViewById<TextView>(R.id.text_view_annulla_scelta_media)

        sceltaLibreria.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The sheet is dismissed only after the request has been passed to the fragment.
                fragment.pickImage(TipoFile.IMMAGINE)
                dialog.dismiss()
            }
        });

        sceltaCamera.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                fragment.takeImage(TipoFile.IMMAGINE)
                dialog.dismiss()
            }
        });


        abort.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
            }
        });
        // The content must be set before show so that the sheet opens with the menu.
        dialog.setContentView(popupView)
        dialog.show()
    }
}
