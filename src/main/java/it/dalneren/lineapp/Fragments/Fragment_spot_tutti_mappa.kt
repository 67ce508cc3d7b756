/*
 * Shows spots on a Google map, grouped into clusters, with an info window and a link to a detail
 * screen for each spot. The host activity is stored on attach, and the MapView gets its lifecycle
 * forwarded and is asked for the map. When the map is ready, the camera centres on the user and
 * the ClusterManager is created, so it exists before any spots arrive. getSpots then takes spots
 * from the static caches in Fragment_spot or, if those hold nothing usable, from a POST request
 * built by eseguiRicerca. Either way the list ends in setUpClusterManager on the main thread,
 * which fills the clusters, wires the click listeners and hides the progress bar.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.gson.GsonBuilder
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager

import it.dalneren.lineapp.MainActivity
import it.dalneren.lineapp.Model.Dati
import it.dalneren.lineapp.Model.DatiRicerca
import it.dalneren.lineapp.Model.FiltriRicerca
import it.dalneren.lineapp.Model.RisultatiRicerca
import it.dalneren.lineapp.Model.Spot
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl
import it.dalneren.lineapp.UtilityClass.Apri

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import java.io.IOException

/**
 * filtri chooses between a plain query and a text search. preset chooses which Fragment_spot cache
 * is read and is also sent to the server. tipo 0 shows the swell and opens the spot detail; tipo 1
 * shows the follower count and opens the school detail.
 */
class Fragment_spot_tutti_mappa(var filtri : FiltriRicerca, var preset: String  , var tipo: Int) : Fragment(), OnMapReadyCallback{

    /**
     * Stays null until onMapReady. setUpClusterManager dereferences it with !!, so it must not run
     * before the map is ready.
     */
    var clusterManager: ClusterManager<Spot>? =null
    /**
     * Set in onAttach by a cast that throws ClassCastException if the host is not an
     * AppCompatActivity. It is used for toasts, the renderer and fragment navigation.
     */
    private lateinit var context: AppCompatActivity
    /**
     * Assigned only in onMapReady. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var map: GoogleMap

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context as AppCompatActivity
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The bar stays visible until setUpClusterManager finishes or a request fails or returns
        // nothing.
        requireView().findViewById<ProgressBar>(R.id.progress_bar_tutti_mappa).visibility = View.VISIBLE

        // MapView needs the lifecycle forwarded to it (the rest from the callbacks below). onCreate
        // must run before getMapAsync, and onResume makes the map render.
        requireView().findViewById<MapView>(R.id.map_view_spot_tutti).onCreate(savedInstanceState)
        requireView().findViewById<MapView>(R.id.map_view_spot_tutti).onResume()
        requireView().findViewById<MapView>(R.id.map_view_spot_tutti).getMapAsync(this)
    }

    /**
     * The work is posted to the main looper, so it runs on the UI thread whoever calls it. The
     * camera-idle listener lets the manager recluster at each zoom level. The marker-click
     * listener hands taps to the manager, which sends them to the item or cluster listeners set
     * below.
     */
    fun setUpClusterManager(googleMap: GoogleMap, spots : MutableList<Spot>) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(Runnable {
            // the view (and its map) is gone when the user left the map before the spots came
            if (view == null) return@Runnable
            clusterManager!!.addItems(spots)
            var renderer = MarkerClusterRenderer(context, googleMap, clusterManager)
            clusterManager?.renderer = renderer
            clusterManager?.cluster()
            googleMap.setOnCameraIdleListener(clusterManager)
            googleMap.setOnMarkerClickListener(clusterManager)
            // Each item tap rebinds the map-wide info-window adapter and click listener to that
            // item. Returning false keeps the map's default behaviour of centring on the marker
            // and showing its info window.
            clusterManager?.setOnClusterItemClickListener(object : ClusterManager.OnClusterItemClickListener<Spot> {
                override fun onClusterItemClick(item: Spot?): Boolean {
                    // Inflated once per tap with no parent, then filled and returned by
                    // getInfoWindow.
                    val infoWindow = layoutInflater.inflate(R.layout.marker_info, null)

                    // The detail screen is chosen by tipo, and presetDettaglioSpot is set to
                    // "generale" before the transaction is committed.
                    googleMap.setOnInfoWindowClickListener {
                        var newFragment: Fragment = Fragment_dettaglio_spot(item!!.id)
                        if(tipo==1)
                            newFragment = fragment_dettaglio_scuola(item.id)

                        Fragment_spot.presetDettaglioSpot = "generale"
                        Apri(context).commit(newFragment, R.id.frame_layout_main)
                    }
                    googleMap.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
                        // Returning a view here replaces the whole window frame, so
                        // getInfoContents, which returns null, is never used while this adapter is
                        // set.
                        override fun getInfoWindow(marker: Marker): View {
                            if(tipo==0) {
                                infoWindow.findViewById<TextView>(R.id.tx_infoWindowTitle).text = item?.nome
                                infoWindow.findViewById<TextView>(R.id.tx_infoWindowContent).text = "Swell: " + item?.meteo_altezza_onda
                            }
                            else {
                                infoWindow.findViewById<TextView>(R.id.tx_infoWindowTitle).text = item?.nome
                                infoWindow.findViewById<TextView>(R.id.tx_infoWindowContent).text ="follower: " + item?.count_followers
                            }
                            return infoWindow
                        }

                        override fun getInfoContents(marker: Marker): View? {
                            return null
                        }

                    })



                    return false
                }

            })

            // Clearing the adapter keeps a cluster marker from showing the text of the last tapped
            // item. The camera then zooms in one level to break the cluster apart.
            clusterManager?.setOnClusterClickListener(object : ClusterManager.OnClusterClickListener<Spot> {
                override fun onClusterClick(cluster: Cluster<Spot>?): Boolean {
                    googleMap.setInfoWindowAdapter(null)
                    googleMap.moveCamera(CameraUpdateFactory.zoomIn())
                    return false
                }

            })

            if(requireView().findViewById<ProgressBar>(R.id.progress_bar_tutti_mappa)!=null)
                requireView().findViewById<ProgressBar>(R.id.progress_bar_tutti_mappa).visibility = View.GONE
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_spot_tutti_mappa, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Together with onPause and onDestroyView, this forwards the fragment lifecycle to the
        // MapView, as the map requires.
        requireView().findViewById<MapView>(R.id.map_view_spot_tutti).onResume()
    }

    override fun onPause() {
        requireView().findViewById<MapView>(R.id.map_view_spot_tutti).onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // Runs before super so the view, and the MapView with it, can still be found.
        requireView().findViewById<MapView>(R.id.map_view_spot_tutti).onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // The safe call allows for this callback arriving while no view exists.
        view?.findViewById<MapView>(R.id.map_view_spot_tutti)?.onLowMemory()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        if(googleMap!=null){
            // For example, "[45.4,9.1]" loses its brackets and splits into "45.4" and "9.1", which
            // gives LatLng(45.4, 9.1) at zoom 5. A string without a comma or without numbers
            // throws here.
            map = googleMap!!
            // Location is stored as "[lat,lng]"
            var location = MainActivity.location.replace("[","").replace("]","").split(",")
            var lat = location[0].toDouble()
            var long = location[1].toDouble()
            val posizioneUtente = LatLng(lat, long)
            map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(posizioneUtente, 5.0f))
            map!!.uiSettings.isZoomControlsEnabled = true

            // Created before getSpots, because any path through getSpots can reach
            // setUpClusterManager, which needs it.
            clusterManager = ClusterManager(context, map)

            getSpots()

        }
    }

    /**
     * Checks in order: cached search results; then, with no filters and no search string, the
     * cache matching preset ("vicini" reads datiSpot, any other value reads datiSpotSeguiti). Only
     * a cache miss or active filters lead to a network request.
     */
    fun getSpots(){
        var spots : MutableList<Spot> = mutableListOf()
        if(Fragment_spot.risultatiRicerca.isEmpty()) {
            if (filtri.isEmpty() && filtri.isEmptySearchString()) {

                if (preset == "vicini") {
                    if (Fragment_spot.datiSpot == null) {
                        eseguiRicerca()
                    } else {
                        spots = Fragment_spot.datiSpot?.dati!!.toMutableList()
                        if (map != null)
                            setUpClusterManager(map, spots)
                    }
                } else {
                    if (Fragment_spot.datiSpotSeguiti == null) {
                        eseguiRicerca()
                    } else {
                        spots = Fragment_spot.datiSpotSeguiti?.dati!!.toMutableList()
                        if (map != null)
                            setUpClusterManager(map, spots)
                    }
                }
            } else {
                eseguiRicerca()
            }
        }
        else{
            // Flattens every cached result into one list. Two results holding 3 and 2 spots give 5
            // items, and an empty list gives the empty range 0..-1.
            for(i in 0..Fragment_spot.risultatiRicerca.size-1){
                for(j in 0..Fragment_spot.risultatiRicerca[i].spots.size-1){
                    spots.add(Fragment_spot.risultatiRicerca[i].spots[j])
                }
            }
            if(map != null)
                setUpClusterManager(map,spots)
        }
    }

    fun eseguiRicerca(){
        // The endpoint follows the search string, and the same test later picks the parser in
        // onResponse.
        val url = QueryUrl(if(filtri.isEmptySearchString())  TipoUrl.QUERYSPOT  else TipoUrl.RICERCASPOT)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("km", "41000")
        url.addParam("location", MainActivity.location,false)
        // Filter parameters are sent only when some filter or a search string is set, while preset
        // is always added.
        if(!filtri.isEmpty() || !filtri.isEmptySearchString()) {
            url.addParam("onda_surfabile", filtri.onda_surfabile)
            url.addParam("surfability", filtri.surfabilita)
            url.addParam("tipo_spot", filtri.tipologia_spot)
            url.addParam("tipo_fondale", filtri.tipo_fondale())
            url.addParam("diff_spot", filtri.difficolta_spot)
            if (!filtri.isEmptySearchString())
                url.addParam("ricerca", filtri.chiave_ricerca)
        }
        url.addParam("preset", preset)

        val urlCompleto = url.urlCompleto
        val parametri = url.body
        val client = OkHttpClient()
        val body: RequestBody = parametri.toRequestBody()

        val request = Request.Builder().method("POST", body).url(urlCompleto).build()
        // OkHttp runs these callbacks on a background thread, so all view and toast work is posted
        // to the main looper.
        client.newCall(request).enqueue(object: Callback{
            override fun onFailure(call: Call, e: IOException) {
                val handler = Handler(Looper.getMainLooper())
                handler.post(Runnable {
                    // The view may already be gone by the time the failure arrives.
                    if(view?.findViewById<ProgressBar>(R.id.progress_bar_tutti_mappa)!=null) {
                        requireView().findViewById<ProgressBar>(R.id.progress_bar_tutti_mappa).visibility = View.GONE
                    }
                    Toast.makeText(
                        context,
                        context!!.getString(R.string.request_error),
                        Toast.LENGTH_SHORT
                    ).show()
                })
            }

            override fun onResponse(call: Call, response: Response) {
                // The body can be read only once. It may be null, and Gson then returns null for
                // it.
                val body = response.body?.string()
                val gson = GsonBuilder().create()
                var spots : MutableList<Spot> = mutableListOf()
                if(filtri.isEmptySearchString()) {
                    val dati = gson.fromJson(body, Dati::class.java)
                    // an error answer carries no dati
                    spots = dati.dati.orEmpty().toMutableList()
                    var esito = dati.esito
                    val handler = Handler(Looper.getMainLooper())
                    handler.post(Runnable {
                        // A plain query clears any cached search results, so the next getSpots
                        // does not show an old search.
                        Fragment_spot.risultatiRicerca = arrayListOf()
                        if (esito == "1" && !dati.dati.isEmpty()) {
                            if(map != null)
                                setUpClusterManager(map, spots)

                        } else {
                            view?.findViewById<ProgressBar>(R.id.progress_bar_tutti_mappa)?.visibility = View.GONE
                            Toast.makeText(
                                context,
                                context!!.getString(R.string.noresults_spot),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    })
                }
                else{
                    val ricerca = gson.fromJson(body,DatiRicerca::class.java)

                    val handler = Handler(Looper.getMainLooper())
                    handler.post(Runnable {
                            // Any esito other than "1" shows the no-results message, as for a plain query.
                            if(ricerca.esito == "1" && ricerca.locale!=null &&!ricerca.locale.isEmpty()) {
                                // Rebuilds the search cache by pairing locale[i] with spots[i] by
                                // index, so a locale of size 2 gives two RisultatiRicerca entries.
                                // All their spots are then flattened for the map, and getSpots
                                // reuses this cache on the next visit.
                                Fragment_spot.risultatiRicerca = arrayListOf()
                                for (i in 0..ricerca.locale.size - 1) {
                                    Fragment_spot.risultatiRicerca.add(
                                        RisultatiRicerca(
                                            ricerca.esito,
                                            ricerca.locale[i],
                                            ricerca.spots[i]
                                        )
                                    )
                                }
                                for(i in 0..Fragment_spot.risultatiRicerca.size-1){
                                    for(j in 0..Fragment_spot.risultatiRicerca[i].spots.size-1){
                                        spots.add(Fragment_spot.risultatiRicerca[i].spots[j])
                                    }
                                }
                                if(map != null)
                                    setUpClusterManager(map, spots)
                            }
                            else{
                                view?.findViewById<ProgressBar>(R.id.progress_bar_tutti_mappa)?.visibility = View.GONE
                                Toast.makeText(
                                    context,
                                    context!!.getString(R.string.noresults_spot),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                    })
                }
            }

        })
    }

}
