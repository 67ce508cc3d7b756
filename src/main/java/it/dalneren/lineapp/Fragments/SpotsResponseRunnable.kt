/*
 * Applies a spot-list response to the fragment. When esito is "1", it shows the list for the
 * fragment's preset from Fragment_spot's shared cache. Any other value, null included, shows the
 * no-results text. In every case the refresh spinner and progress bar are cleared last.
 */
package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import it.dalneren.lineapp.Adapter.SpotsAdapter
import it.dalneren.lineapp.R


internal class SpotsResponseRunnable(private val callback: SpotsCallback, private val esito: String?) : Runnable {

    override fun run() {
        // Emptying the cached search results stops onActivityCreated from falling back to stale
        // results when no spot list is cached.
        Fragment_spot.risultatiRicerca= ArrayList()
        if(esito == "1")
        {
            if(callback.fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view_spots_tutti)!=null) {
                if(callback.fragment.preset == "vicini") {
                    // Relies on datiSpot having been filled before this runs; the !! throws if it
                    // is still null.
                    val spotsAdapter= SpotsAdapter(Fragment_spot.datiSpot!!.dati, callback.fragment, callback.fragment)
                    callback.fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view_spots_tutti).setAdapter(spotsAdapter)
                }
                else {

                    val spotsAdapter= SpotsAdapter(Fragment_spot.datiSpotSeguiti!!.dati, callback.fragment, callback.fragment)
                    callback.fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view_spots_tutti).setAdapter(spotsAdapter)

                    // An empty followed list still gets an empty adapter, which replaces any old
                    // rows, plus the no-results text.
                    if (Fragment_spot.datiSpotSeguiti!!.dati.isEmpty())
                        callback.fragment.requireView().findViewById<TextView>(R.id.textview_noresults_spot_tutti).visibility = View.VISIBLE

                }
            }
        }
        else {
            callback.fragment.requireView().findViewById<TextView>(R.id.textview_noresults_spot_tutti).visibility = View.VISIBLE
        }
        if(callback.fragment.requireView().findViewById<ProgressBar>(R.id.progress_bar_tutti_testo)!=null) {
            callback.fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_spot).setRefreshing(false)
            callback.fragment.requireView().findViewById<ProgressBar>(R.id.progress_bar_tutti_testo).visibility = View.GONE
        }
    }

}
