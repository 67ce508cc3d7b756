package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import it.dalneren.lineapp.Adapter.FasciaOrariaMeteoAdapter
import it.dalneren.lineapp.Adapter.MeteoAdapter
import it.dalneren.lineapp.Model.Meteo
import it.dalneren.lineapp.R


/**
 * Fills the forecast of the general tab: one pager page per day, all showing the band of the
 * current hour, the band chips of the first day, and the page dots. Swiping a page is then
 * handled by PageSelectedCallback.
 */
internal class MeteoSpotResponseRunnable(private val callback: MeteoSpotCallback, private val meteo: Meteo?) : Runnable {

    override fun run() {
        val fragment = callback.fragment
        val rootView = callback.rootView
        // The tab may have been left before the answer came.
        if (!fragment.isAdded) return
        rootView.findViewById<ProgressBar>(R.id.progress_bar_spot_generale).visibility = View.GONE
        if (meteo?.meteo == null || meteo.meteo.isEmpty()) {
            Toast.makeText(fragment.context, fragment.context.getString(R.string.noresults_meteo), Toast.LENGTH_SHORT).show()
            return
        }
        fragment.dati = meteo
        val fascia = fragment.selezionaFasciaOraria()

        // The band chips exist before the pager reports its first page.
        fragment.adapterFasce = FasciaOrariaMeteoAdapter(meteo.meteo[0].fasce, { f: Int -> fragment.clickFascia(f) })
        fragment.adapterFasce.fasciaCorrente = fascia
        rootView.findViewById<RecyclerView>(R.id.recycler_view_ore_fasce_meteo).adapter = fragment.adapterFasce
        rootView.findViewById<RecyclerView>(R.id.recycler_view_ore_fasce_meteo).scrollToPosition(fascia)

        fragment.adapter = MeteoAdapter(meteo.meteo)
        fragment.adapter.fascia = fascia
        rootView.findViewById<ViewPager2>(R.id.view_pager_dettaglio_spot_generale).adapter = fragment.adapter
        rootView.findViewById<ViewPager2>(R.id.view_pager_dettaglio_spot_generale)
            .registerOnPageChangeCallback(PageSelectedCallback(fragment, rootView))

        fragment.setIndicatoriPagina(meteo.meteo.size)
        fragment.setIndicatorePaginaCorrente(0, rootView)
    }
}
