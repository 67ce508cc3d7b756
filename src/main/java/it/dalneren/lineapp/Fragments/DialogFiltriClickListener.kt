/*
 * Each tap builds a fresh BottomSheetDialog, so no sheet is kept between clicks. Every category
 * row goes through scegli, which closes the sheet, stores the choice in the static
 * Fragment_attivita state, swaps the filter icon and reloads the showcase.
 */
package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog

import it.dalneren.lineapp.R

/**
 * The showcase's category filter: a bottom sheet with all, offers, events and surf camps. The
 * chosen categoria_post goes into Fragment_attivita.filtroVetrina ("" for all) and the showcase is
 * loaded again with it and the current search.
 */
class DialogFiltriClickListener(private val fragment: Fragment_attivita_vetrina) : View.OnClickListener {

    override fun onClick(v: View?) {
        val dialog = BottomSheetDialog(fragment.context, R.style.CustomBottomSheetDialogTheme)
        val view = fragment.layoutInflater.inflate(R.layout.fragment_popup_filtro_vetrina, null)
        view.findViewById<TextView>(R.id.textView18).text = fragment.context.getString(R.string.filtra_vetrina)

        view.findViewById<TextView>(R.id.text_view_tutti).setOnClickListener { scegli("", dialog) }
        view.findViewById<TextView>(R.id.text_view_offerta).setOnClickListener { scegli("offerta", dialog) }
        view.findViewById<TextView>(R.id.text_view_evento).setOnClickListener { scegli("evento", dialog) }
        view.findViewById<TextView>(R.id.text_view_surfcamp).setOnClickListener { scegli("surfcamp", dialog) }
        // Cancel only closes the sheet, leaving the stored filter and the icon unchanged.
        view.findViewById<TextView>(R.id.text_view_annulla_filtro_vetrina).setOnClickListener { dialog.dismiss() }

        dialog.setContentView(view)
        dialog.show()
    }

    private fun scegli(categoria: String, dialog: BottomSheetDialog) {
        dialog.dismiss()
        Fragment_attivita.filtroVetrina = categoria
        // The icon reflects whether a filter is active: "" gives filter2, any category gives
        // filter2_active.
        val icona = if (categoria == "") R.drawable.filter2 else R.drawable.filter2_active
        // requireView needs the showcase to still have its view when a row is tapped.
        fragment.requireView().findViewById<ImageButton>(R.id.image_view_filtro_vetrina).setImageResource(icona)
        // The current search is passed too, so filter and search apply together.
        fragment.getVetrina(Fragment_attivita.filtroVetrina, Fragment_attivita.ricercaVetrina)
    }
}
