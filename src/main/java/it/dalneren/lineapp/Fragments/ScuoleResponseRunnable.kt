package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import it.dalneren.lineapp.Adapter.RisultatiRicercaAdapter
import it.dalneren.lineapp.Adapter.ScuoleAdapter
import it.dalneren.lineapp.Model.RisultatiRicerca
import it.dalneren.lineapp.Model.Scuola
import it.dalneren.lineapp.Model.Scuole
import it.dalneren.lineapp.R

/**
 * Stores the schools (or the search sections) in Fragment_attivita's cache, where onMapReady finds
 * them again, and shows them as list or as map clusters.
 */
class ScuoleResponseRunnable(
    private val callback: ScuoleCallback,
    private val scuole: Scuole?,
    private val risultati: ArrayList<RisultatiRicerca>
) : Runnable {
    override fun run() {
        val fragment = callback.fragment
        // A plain query empties the search results and a search empties the plain list, because
        // onMapReady shows datiScuole first whenever it is set.
        Fragment_attivita.datiScuole = scuole
        Fragment_attivita.risultatiRicercaScuole = risultati

        val view = fragment.view ?: return
        view.findViewById<ProgressBar>(R.id.progress_bar_attivita_scuole).visibility = View.GONE
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_attivita_scuole).isRefreshing = false

        val elenco = mutableListOf<Scuola>()
        if (scuole != null) elenco.addAll(scuole.dati)
        else for (sezione in risultati) for (spot in sezione.spots) elenco.add(spot.toScuola())

        if (elenco.isEmpty())
            Toast.makeText(fragment.context, fragment.context.getString(R.string.noresults_scuole), Toast.LENGTH_SHORT).show()

        if (fragment.mostraMappa) {
            fragment.clusterManager?.clearItems()
            if (fragment.mapScuole != null)
                fragment.setUpClusterManager(fragment.mapScuole!!, elenco)
        } else {
            val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view_attivita_scuole)
            if (scuole != null) {
                fragment.adapter = ScuoleAdapter(scuole.dati, fragment, fragment)
                recyclerView.adapter = fragment.adapter
            } else {
                fragment.adapterRicerca = RisultatiRicercaAdapter(risultati, fragment, 2, fragment)
                recyclerView.adapter = fragment.adapterRicerca
            }
        }
    }
}
