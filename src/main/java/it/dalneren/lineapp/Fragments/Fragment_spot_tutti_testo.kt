/*
 * Shows a list of spots for the fragment's preset, where "vicini" reads Fragment_spot.datiSpot and
 * any other preset reads Fragment_spot.datiSpotSeguiti. When the view is created it first reuses
 * lists already cached on Fragment_spot, then cached search results, and only otherwise fetches
 * from the network. getSpots posts a QueryUrl with OkHttp and hands the reply to SpotsCallback,
 * whose runnables update this fragment's views. The scroll position is shared through
 * Fragment_spot.recyclerViewState: it is saved when a spot's detail opens and restored once when
 * this view is rebuilt. Following a spot posts a request and drops the cached followed list.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import it.dalneren.lineapp.Adapter.RisultatiRicercaAdapter
import it.dalneren.lineapp.Adapter.SpotsAdapter
import it.dalneren.lineapp.Interfacce.CallBackListenerLike
import it.dalneren.lineapp.Interfacce.ListenerType
import it.dalneren.lineapp.MainActivity
import it.dalneren.lineapp.Model.FiltriRicerca
import it.dalneren.lineapp.Model.Scuola
import it.dalneren.lineapp.Model.Spot
import it.dalneren.lineapp.Model.UtenteSeguito
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Mostra i risultati sulla base o dei filtri o della barra di ricerca di testo
class Fragment_spot_tutti_testo(var filtri: FiltriRicerca, var preset: String): Fragment(), ListenerType, CallBackListenerLike {

    /**
     * Host activity, set in onAttach; used for fragment transactions here and for toasts in
     * SpotsFailureRunnable.
     */
    lateinit var context: AppCompatActivity
    /**
     * Set to true when a pull-to-refresh starts a reload.
     */
    var swipe: Boolean = false
    var unoOPiuSeguiti = false


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host is not an AppCompatActivity.
        this.context = context as AppCompatActivity
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<RecyclerView>(R.id.recycler_view_spots_tutti).layoutManager = LinearLayoutManager(context)

        requireView().findViewById<RecyclerView>(R.id.recycler_view_spots_tutti).addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        // The progress bar stays visible until a cached list is shown or the request's runnable
        // hides it.
        requireView().findViewById<ProgressBar>(R.id.progress_bar_tutti_testo).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.textview_noresults_spot_tutti).visibility = View.GONE

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_spot).setProgressBackgroundColorSchemeColor(ContextCompat.getColor(context, R.color.colorPrimary))
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_spot).setColorSchemeColors(Color.WHITE)
        // A pull always refetches, ignoring any cached list.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_spot).setOnRefreshListener{
            swipe = true
            getSpots()
        }
        if(requireView().findViewById<RecyclerView>(R.id.recycler_view_spots_tutti)!=null) {
            // Lookup order: the preset's cached spot list, then cached search results, then a
            // network request. For example, coming back from a spot detail with datiSpot still set
            // builds the adapter at once and sends no request.
            if(preset=="vicini") {
                if(Fragment_spot.datiSpot==null) {
                    if(Fragment_spot.risultatiRicerca.isEmpty()) getSpots() else {
                        requireView().findViewById<RecyclerView>(R.id.recycler_view_spots_tutti).adapter = RisultatiRicercaAdapter(Fragment_spot.risultatiRicerca, this@Fragment_spot_tutti_testo, 1,this@Fragment_spot_tutti_testo)
                        setScrollPosition()
                        requireView().findViewById<ProgressBar>(R.id.progress_bar_tutti_testo).visibility = View.GONE
                    }
                }
                else {
                    requireView().findViewById<RecyclerView>(R.id.recycler_view_spots_tutti).adapter = SpotsAdapter(Fragment_spot.datiSpot!!.dati, this, this)
                    setScrollPosition()
                    requireView().findViewById<ProgressBar>(R.id.progress_bar_tutti_testo).visibility = View.GONE
                }
            }
            else {
                if(Fragment_spot.datiSpotSeguiti==null) {
                    if(Fragment_spot.risultatiRicerca.isEmpty()) getSpots() else {
                        requireView().findViewById<RecyclerView>(R.id.recycler_view_spots_tutti).adapter =
                            RisultatiRicercaAdapter(Fragment_spot.risultatiRicerca, this@Fragment_spot_tutti_testo, 1,this@Fragment_spot_tutti_testo)
                        setScrollPosition()
                        requireView().findViewById<ProgressBar>(R.id.progress_bar_tutti_testo).visibility = View.GONE
                    }
                }
                else {
                    val listaSpot = Fragment_spot.datiSpotSeguiti!!.dati
                    // An empty followed list shows the no-results text and sets no adapter.
                    if (Fragment_spot.datiSpotSeguiti!!.dati.isEmpty()) requireView().findViewById<TextView>(R.id.textview_noresults_spot_tutti).visibility = View.VISIBLE else {
                        requireView().findViewById<RecyclerView>(R.id.recycler_view_spots_tutti).adapter =
                            SpotsAdapter(listaSpot, this, this)
                        setScrollPosition()
                    }
                    // Hidden in both branches, since no request is pending here.
                    requireView().findViewById<ProgressBar>(R.id.progress_bar_tutti_testo).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Restores the saved scroll state once and then clears it, so later loads start at the top.
     */
    fun setScrollPosition(){
        if(Fragment_spot.recyclerViewState!=null) {
            requireView().findViewById<RecyclerView>(R.id.recycler_view_spots_tutti).layoutManager?.onRestoreInstanceState(Fragment_spot.recyclerViewState!!)
            Fragment_spot.recyclerViewState = null
        }
    }

    /**
     * Picks QUERYSPOT when there is no search text and RICERCASPOT otherwise; the same filter and
     * preset parameters go to either.
     */
    fun getSpots() {

        var queryUrl : QueryUrl
        if(filtri.isEmptySearchString()) queryUrl = QueryUrl(TipoUrl.QUERYSPOT) else queryUrl = QueryUrl(TipoUrl.RICERCASPOT)

        queryUrl.addParam("uid", AppPreferences.uid)
        queryUrl.addParam("token", AppPreferences.token)
        // The radius is fixed and does not come from the filters.
        queryUrl.addParam("km", "41000")
        queryUrl.addParam("location", MainActivity.location, false)

        // Filter fields are sent only when a filter or the search text is set; the search key is
        // added only when that text is non-empty.
        if(!filtri.isEmpty() || !filtri.isEmptySearchString()) {
            queryUrl.addParam("onda_surfabile", filtri.onda_surfabile)
            queryUrl.addParam("surfability", filtri.surfabilita)
            queryUrl.addParam("tipo_spot", filtri.tipologia_spot)
            queryUrl.addParam("tipo_fondale", filtri.tipo_fondale())
            queryUrl.addParam("diff_spot", filtri.difficolta_spot)
            if(!filtri.isEmptySearchString()) queryUrl.addParam("ricerca", filtri.chiave_ricerca)
        }

        // Tells the server which list to return, matching the branch the response runnable takes.
        queryUrl.addParam("preset", preset)

        var url = queryUrl.urlCompleto
        val body = queryUrl.body

        // A new client is built for each call.
        val client = OkHttpClient()
        val body_post = body.toRequestBody()
        val request = Request.Builder().method("POST",body_post).url(url).build()
        // enqueue returns at once; OkHttp calls SpotsCallback later on a background thread.
        client.newCall(request).enqueue(SpotsCallback(this))

    }

    // Listeners e metodi relativi agli elementi nel RecyclerView
    override fun SpotMeteoListener(spot: Spot) {
        // Saves the scroll state before this fragment is replaced, so setScrollPosition can
        // restore it when the user comes back.
        Fragment_spot.recyclerViewState = requireView().findViewById<RecyclerView>(R.id.recycler_view_spots_tutti).getLayoutManager()?.onSaveInstanceState()
        Fragment_spot.presetDettaglioSpot = "generale"

        val dettaglio_spot = Fragment_dettaglio_spot(spot.id)
        // Added to the back stack so Back returns to this list; the last two animations play on
        // that return.
        context.getSupportFragmentManager().beginTransaction()
            .setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
            .replace(R.id.frame_layout_main, dettaglio_spot)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Only the spot id is sent, and id_scuola is ignored. The !! throws if id_spot is null.
     */
    override fun segui(id_spot: String?, id_scuola: String?) {
        val queryUrl = QueryUrl(TipoUrl.SETPREFERITO)

        queryUrl.addParam("uid", AppPreferences.uid)
        queryUrl.addParam("token", AppPreferences.token)
        queryUrl.addParam("id_spot", id_spot!!)

        val url = queryUrl.urlCompleto
        val body = queryUrl.body

        val client = OkHttpClient()
        val body_post = body.toRequestBody()
        val request = Request.Builder().method("POST",body_post).url(url).build()
        client.newCall(request).enqueue(SeguiCallback())
        // The row already shows the new state; the cached followed list no longer matches it.
        Fragment_spot.datiSpotSeguiti = null
    }

    /**
     * These listener callbacks are required by the interfaces but do nothing in this list.
     */
    override fun UtenteSelezionatoListener(utenteSeguito: UtenteSeguito) {}
    override fun ScuolaListener(scuola: Scuola) { }
    override fun UtenteSeguitoListener(utenteSeguito: UtenteSeguito) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_spot_tutti_testo, container, false)
    }

}
