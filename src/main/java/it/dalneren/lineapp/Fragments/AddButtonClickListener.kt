package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

import it.dalneren.lineapp.Model.Spot
import it.dalneren.lineapp.R

/**
 * The spot's "+" button: a bottom sheet to add a report or a board post to the spot. The choice is
 * kept in fragment.tipoAdd, so the result of the dialog selects the matching tab.
 */
class AddButtonClickListener(private val fragment: Fragment_dettaglio_spot, private val spot: Spot) : View.OnClickListener {

    override fun onClick(v: View?) {
        val dialog = BottomSheetDialog(fragment.hostActivity, R.style.CustomBottomSheetDialogTheme)
        val view = fragment.layoutInflater.inflate(R.layout.fragment_popup_dettaglio_spot, null)
        val addSegnalazione = view.findViewById<TextView>(R.id.text_view_add_segnalazione)
        val addPrevisione = view.findViewById<TextView>(R.id.text_view_add_previsione)
        val addPost = view.findViewById<TextView>(R.id.text_view_add_post)
        val annulla = view.findViewById<TextView>(R.id.text_view_annulla_popup_dettaglio_spot)

        // Forecasts are written by schools on their own page: a spot offers reports and posts.
        addPrevisione.visibility = View.GONE

        addSegnalazione.setOnClickListener {
            fragment.tipoAdd = TipoAdd.SEGNALAZIONE
            fragment.showDialog(fragment.tipoAdd, spot.nome)
            dialog.dismiss()
        }
        addPost.setOnClickListener {
            fragment.tipoAdd = TipoAdd.POST
            fragment.showDialog(fragment.tipoAdd, spot.nome)
            dialog.dismiss()
        }
        annulla.setOnClickListener {
            fragment.tipoAdd = TipoAdd.ANNULLA
            dialog.dismiss()
        }
        dialog.setContentView(view)
        dialog.show()
    }
}
