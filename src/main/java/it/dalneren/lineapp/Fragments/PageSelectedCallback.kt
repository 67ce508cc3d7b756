/*
 * Selecting a page of the weather ViewPager2 rebuilds the time-slot list for that day. A new
 * FasciaOrariaMeteoAdapter over that day's fasce is stored on the fragment and attached to the
 * RecyclerView, and its clicks are forwarded to clickFascia. fragment.dati must be non-null, and
 * position must index its meteo list.
 */
package it.dalneren.lineapp.Fragments

import android.view.View

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import it.dalneren.lineapp.Adapter.FasciaOrariaMeteoAdapter
import it.dalneren.lineapp.R


class PageSelectedCallback(
    private val fragment: Fragment_dettaglio_spot_generale,
    private val rootView: View
) : ViewPager2.OnPageChangeCallback() {

    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        val fasceOrarie = fragment.dati!!.meteo.get(position).fasce
        fragment.adapterFasce = FasciaOrariaMeteoAdapter(fasceOrarie, { fascia: Int ->
            fragment.clickFascia(fascia)
        })
        // The fragment's main adapter is reset to the current slot on every page change, not only
        // for day 0.
        fragment.adapter.fascia = fragment.selezionaFasciaOraria()
        // Only today's page highlights the current time slot
        if (position == 0) {
            fragment.adapterFasce.fasciaCorrente = fragment.selezionaFasciaOraria()
        } else {
            fragment.adapterFasce.fasciaCorrente = 2
        }
        rootView.findViewById<RecyclerView>(R.id.recycler_view_ore_fasce_meteo).adapter = fragment.adapterFasce
        // A scroll is requested only when the highlighted slot is past index 4, so slot 6 is
        // scrolled to, while slot 2 leaves the list at its start.
        if (fragment.adapterFasce.fasciaCorrente > 4) {
            rootView.findViewById<RecyclerView>(R.id.recycler_view_ore_fasce_meteo).scrollToPosition(
                fragment.adapterFasce.fasciaCorrente
            )
        }
        fragment.setIndicatorePaginaCorrente(position, rootView)
    }
}
