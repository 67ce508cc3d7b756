/*
 * Shows the schools either as a list or as clustered markers on a Google map, depending on
 * mostraMappa, and lets the user narrow them with a search bar and a filter dialog. The data lives
 * in companion state of Fragment_attivita (datiScuole, risultatiRicercaScuole, filtri), shared
 * beyond this instance. When nothing is loaded yet, getScuole posts a request built from filtri
 * and hands the response to ScuoleCallback. A new search key, cleared search, filter dialog result
 * or pull to refresh all call getScuole again. The list path is filled from onActivityCreated and
 * the map path from onMapReady. segui posts a follow request for a school.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterManager

import it.dalneren.lineapp.Adapter.RisultatiRicercaAdapter
import it.dalneren.lineapp.Adapter.ScuoleAdapter
import it.dalneren.lineapp.Fragments.Fragment_attivita.Companion.datiScuole
import it.dalneren.lineapp.Fragments.Fragment_attivita.Companion.filtri
import it.dalneren.lineapp.Fragments.Fragment_attivita.Companion.risultatiRicercaScuole
import it.dalneren.lineapp.Interfacce.CallBackListenerFiltriRicercaScuole
import it.dalneren.lineapp.Interfacce.CallBackListenerLike
import it.dalneren.lineapp.Interfacce.ListenerType
import it.dalneren.lineapp.MainActivity.Companion.location
import it.dalneren.lineapp.MainActivity.Companion.presetScuola
import it.dalneren.lineapp.Model.FiltriRicercaScuole
import it.dalneren.lineapp.Model.Scuola
import it.dalneren.lineapp.Model.Spot
import it.dalneren.lineapp.Model.UtenteSeguito
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.Apri
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.OkHttpClient

/**
 * mostraMappa is fixed for the life of the instance; it picks which of the map and the list is
 * visible and which branch mostraScuole takes. The class is its own
 * CallBackListenerFiltriRicercaScuole, so it can pass itself to the filter dialog and receive the
 * result in onDataReceived.
 */
class Fragment_attivita_scuole(
    var callBack: CallBackListenerFiltriRicercaScuole,
    var mostraMappa: Boolean
) : Fragment(), ListenerType, CallBackListenerFiltriRicercaScuole, OnMapReadyCallback,
    CallBackListenerLike {


    /**
     * Stays null until onMapReady, and the map branches of mostraScuole dereference it with !!.
     * That is why the map path is started only from onMapReady and never from onActivityCreated.
     */
    var mapScuole: GoogleMap? = null
    lateinit var adapter: ScuoleAdapter
    lateinit var adapterRicerca: RisultatiRicercaAdapter
    /**
     * Built in onMapReady from the activity and the map, before mostraScuole runs, so it is set by
     * the time the map branch posts a ClusterRunnable.
     */
    var clusterManager: ClusterManager<Scuola>? = null
    /**
     * Hides Fragment.getContext with the host activity. It is set in onAttach and needed for
     * supportFragmentManager in showDialog. A host that is not an AppCompatActivity fails at the
     * cast.
     */
    lateinit var context: AppCompatActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context as AppCompatActivity
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The MapView does not follow the fragment lifecycle by itself, so onCreate and onResume
        // are forwarded here before getMapAsync; the view already exists because onViewCreated has
        // run by now. The callbacks below forward the later pauses, resumes, low memory and the
        // view's end.
        requireView().findViewById<MapView>(R.id.mappa_scuole).onCreate(savedInstanceState)
        requireView().findViewById<MapView>(R.id.mappa_scuole).onResume()
        requireView().findViewById<MapView>(R.id.mappa_scuole).getMapAsync(this)
        // the list needs no map: it is filled at once, the map fills itself when it is ready
        if (!mostraMappa) mostraScuole()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<MapView>(R.id.mappa_scuole).onResume()
    }

    /**
     * The map is paused before super.onPause, while the fragment's view is still attached.
     */
    override fun onPause() {
        requireView().findViewById<MapView>(R.id.mappa_scuole).onPause()
        super.onPause()
    }

    /**
     * Low memory can arrive when the fragment has no view, so the safe call skips the MapView
     * instead of throwing as requireView would.
     */
    override fun onLowMemory() {
        super.onLowMemory()
        view?.findViewById<MapView>(R.id.mappa_scuole)?.onLowMemory()
    }

    /**
     * onDestroy is forwarded before super.onDestroyView, because requireView only works while the
     * view still exists.
     */
    override fun onDestroyView() {
        requireView().findViewById<MapView>(R.id.mappa_scuole).onDestroy()
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView: View = inflater.inflate(R.layout.fragment_attivita_scuole, container, false)
        rootView.findViewById<ImageButton>(R.id.image_view_filtro_scuole)
            .setOnClickListener { showDialog() }

        // The search key is kept in the shared filtri, so a recreated view shows the last search
        // again, together with its clear button.
        if(!filtri.isEmptySearchString()){
            val ricerca = rootView.findViewById<EditText>(R.id.ricerca)
            ricerca.setText(filtri.chiave_ricerca)
            val buttoncancellaTesto = rootView.findViewById<ImageView>(R.id.button_cancella_testo_ricerca)
            buttoncancellaTesto.visibility = View.VISIBLE
        }

        // The filter icon has an active variant whenever any filter is set. onDataReceived keeps
        // it in step after the dialog.
        if(filtri.isEmpty())
            rootView.findViewById<ImageButton>(R.id.image_view_filtro_scuole).setImageResource(R.drawable.filter2)
        else
            rootView.findViewById<ImageButton>(R.id.image_view_filtro_scuole).setImageResource(R.drawable.filter2_active)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view_attivita_scuole)
        recyclerView.layoutManager = LinearLayoutManager(context)

        recyclerView.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )

        setBarraRicerca()

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_attivita_scuole).setProgressBackgroundColorSchemeColor(
            ContextCompat.getColor(
                context,
                R.color.colorPrimary
            )
        )
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_attivita_scuole).setColorSchemeColors(Color.WHITE)
        // Pull to refresh runs getScuole with the current filtri and search key.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_attivita_scuole)
            .setOnRefreshListener { getScuole() }

        if (mostraMappa) {
            requireView().findViewById<MapView>(R.id.mappa_scuole).visibility =
                View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.recycler_view_attivita_scuole).visibility =
                View.GONE

        } else {
            requireView().findViewById<MapView>(R.id.mappa_scuole).visibility =
                View.GONE
            requireView().findViewById<RecyclerView>(R.id.recycler_view_attivita_scuole).visibility =
                View.VISIBLE
        }

    }

    /**
     * The endpoint and parameters depend on filtri. With search "mare" and no filters:
     * RICERCASCUOLE, ricerca=mare, preset=tutti. With filters but no search: QUERYSCUOLE plus
     * tipologia, features, attivita and preset=tutti. With neither: QUERYSCUOLE, preset=vicini,
     * km=1000. Credentials and location are always added.
     */
    private fun getScuole(){

        var url= QueryUrl(TipoUrl.QUERYSCUOLE)
        if(!filtri.isEmptySearchString())
            url= QueryUrl(TipoUrl.RICERCASCUOLE)

        if(!filtri.isEmpty() || !filtri.isEmptySearchString()) {
            if(!filtri.isEmptySearchString())
                url.addParam("ricerca", filtri.chiave_ricerca)

            if(!filtri.isEmpty()){
                url.addParam("tipologia", filtri.tipologiaInStringa())
                url.addParam("features", filtri.caratteristicheInStringa())
                url.addParam("attivita", filtri.attivitaInStringa())
            }

            url.addParam("preset", "tutti")
        }else {
            url.addParam("preset", "vicini")
            url.addParam("km", "1000")
        }

        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("location", location, false)

        val url_completo = url.urlCompleto
        val json = url.body
        val okHttpClient = OkHttpClient()
        val requestBody = json.toRequestBody()
        val request: Request = Request.Builder()
            .method("POST", requestBody)
            .url(url_completo)
            .build()
        // enqueue returns at once; the response is handled by ScuoleCallback on an OkHttp thread,
        // not the main thread.
        okHttpClient.newCall(request).enqueue(ScuoleCallback(this))
    }

    private fun hideKeyboard(view: View){
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The dialog gets this fragment as listener and the current filtri. Its choice comes back
     * through onDataReceived.
     */
    private fun showDialog() {

        val dialog = Fragment_filtri_scuole(this, filtri)
        dialog.show(context.supportFragmentManager, "signature")

    }

    override fun onDataReceived(filtriRicerca: FiltriRicercaScuole) {
        // The shared companion value is replaced, so the next getScuole and a recreated view both
        // use the new filters.
        filtri= filtriRicerca

        if(filtri.isEmpty())
            requireView().findViewById<ImageButton>(R.id.image_view_filtro_scuole).setImageResource(R.drawable.filter2)
        else
            requireView().findViewById<ImageButton>(R.id.image_view_filtro_scuole).setImageResource(R.drawable.filter2_active)

        getScuole()

    }

    override fun ScuolaListener(scuola: Scuola) {
        // presetScuola is set before Apri opens the school by id.
        presetScuola="scuola"
        Apri(context).scuola(scuola.id)
    }

    override fun UtenteSelezionatoListener(utenteSeguito: UtenteSeguito) {

    }

    override fun UtenteSeguitoListener(utenteSeguito: UtenteSeguito) {

    }

    override fun onMapReady(googleMap: GoogleMap) {

        if (googleMap == null) {
            return
        }

        mapScuole= googleMap

        val coordinate= location.replace("[","")
            .replace("]","").split(",").toTypedArray()
        val locazione= LatLng(coordinate[0].toDouble(), coordinate[1].toDouble())
        // Zoom 5 shows a wide area around the user's location before any markers are added.
        mapScuole!!.moveCamera(CameraUpdateFactory.newLatLngZoom(locazione, 5f))
        mapScuole!!.uiSettings.isZoomControlsEnabled = true

        // The cluster manager must exist before mostraScuole, because the map branch relies on it
        // being ready.
        clusterManager = ClusterManager<Scuola>(context, mapScuole)
        if (mostraMappa) mostraScuole()
    }

    /**
     * Picks one of three sources. Nothing loaded means fetch and return, leaving the progress bar
     * on. Loaded datiScuole wins over search results, so search results are used only while
     * datiScuole is null. The map branches need mapScuole, so they are reached only from
     * onMapReady.
     */
    private fun mostraScuole() {
        when {
            datiScuole==null && risultatiRicercaScuole.isEmpty() -> {
                getScuole()
                // the progress bar stays visible until the data has been loaded
                return
            }
            // If both datiScuole and search results are present, datiScuole is shown and the
            // search results are left aside.
            datiScuole!=null -> {
                if (mostraMappa) {
                    setUpClusterManager(mapScuole!!, datiScuole!!.dati)
                } else {

                    adapter = ScuoleAdapter(
                        datiScuole!!.dati,
                        this, this
                    )
                    val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view_attivita_scuole)
                    recyclerView.adapter = adapter
                }
            }
            else -> {

                if (mostraMappa) {
                    // Search results are grouped, and each group carries spots. They are flattened
                    // into one marker list: two results with 3 and 1 spots give 4 Scuola markers.
                    val elenco= mutableListOf<Scuola>()
                    for (i in 0..risultatiRicercaScuole.size-1)
                        for (o in 0..risultatiRicercaScuole[i].spots.size-1)
                            elenco.add(risultatiRicercaScuole[i].spots[o].toScuola())


                    setUpClusterManager(mapScuole!!, elenco)

                }else {

                    // Reached with an empty result list only when datiScuole is null and
                    // risultatiRicercaScuole is non-empty. The empty-list adapter branch covers
                    // the list changing size in between.
                    adapterRicerca = if (risultatiRicercaScuole.size > 0)
                        RisultatiRicercaAdapter(
                            risultatiRicercaScuole,
                            this, 2,
                            this
                        )
                    else
                        RisultatiRicercaAdapter(
                            emptyList(),
                            this, 2,
                            this
                        )
                    requireView().findViewById<RecyclerView>(R.id.recycler_view_attivita_scuole).adapter =
                        adapterRicerca
                }
            }
        }
        // Hidden only after a source was shown; the early return above keeps it visible while
        // loading.
        requireView().findViewById<ProgressBar>(R.id.progress_bar_attivita_scuole).visibility =
            View.GONE
    }

    override fun SpotMeteoListener(spot: Spot) {
    }

    internal fun setUpClusterManager(googleMap: GoogleMap, elenco: List<Scuola>) {
        // Posting to the main looper lets this be called from any thread. GoogleMap and marker
        // work must run on the main thread.
        Handler(Looper.getMainLooper()).post(ClusterRunnable(this, elenco, googleMap))
    }

    private fun setBarraRicerca() {
        // The cancel button is shown only while the search field has focus.
        requireView().findViewById<EditText>(R.id.ricerca).onFocusChangeListener =
            View.OnFocusChangeListener { _,
                                         hasFocus ->
                if (hasFocus) {
                    requireView().findViewById<TextView>(R.id.button_annulla_ricerca).visibility =
                        View.VISIBLE

                } else {

                    requireView().findViewById<TextView>(R.id.button_annulla_ricerca).visibility =
                        View.GONE
                }

            }


        // Cancel clears the text and the shared search key, and moves focus to relativeLayout3 so
        // the field loses it. It then fetches again without a search, so filters alone, or the
        // nearby preset, decide the results.
        requireView().findViewById<TextView>(R.id.button_annulla_ricerca).setOnClickListener {
            requireView().findViewById<EditText>(R.id.ricerca).clearFocus()
            requireView().findViewById<RelativeLayout>(R.id.relativeLayout3).requestFocus()
            requireView().findViewById<TextView>(R.id.button_annulla_ricerca).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.ricerca).setText(null)
            filtri.chiave_ricerca=""
            getScuole()
            hideKeyboard(it)
        }

        // Only the search action is handled. Text shorter than 3 characters shows a toast and
        // returns false; for example "ab" is rejected. "abc" is stored in filtri, fetched and
        // consumed with true.
        requireView().findViewById<EditText>(R.id.ricerca).setOnEditorActionListener { _, actionId, _ ->
            var risultato = false
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val testoRicerca =
                    requireView().findViewById<EditText>(R.id.ricerca).text.toString()
                if (testoRicerca.length >= 3) {
                    risultato= true
                    filtri.chiave_ricerca = requireView().findViewById<EditText>(R.id.ricerca).text.toString()
                    getScuole()
                    hideKeyboard(requireView().findViewById<EditText>(R.id.ricerca))
                    requireView().findViewById<EditText>(R.id.ricerca).clearFocus()
                    requireView().findViewById<RelativeLayout>(R.id.relativeLayout3).requestFocus()

                } else {
                    hideKeyboard(requireView().findViewById<EditText>(R.id.ricerca))
                    Toast.makeText(context, context.getString(
                        R.string.enter_3_char
                    ), Toast.LENGTH_SHORT).show()
                }
            }
            risultato

        }
        // Clearing the text resets the search key but does not fetch. Results change only on the
        // next search, cancel, refresh or filter change.
        requireView().findViewById<ImageView>(R.id.button_cancella_testo_ricerca).setOnClickListener {
            // cancella testo
            requireView().findViewById<EditText>(R.id.ricerca).setText(null)
            filtri.chiave_ricerca=""
            requireView().findViewById<TextView>(R.id.button_annulla_ricerca).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.button_cancella_testo_ricerca).visibility = View.GONE

        }

        //text changed to hide or show clear button
        requireView().findViewById<EditText>(R.id.ricerca).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // The clear button is hidden first, then shown again only for text that is not blank.
            // Spaces alone keep it hidden.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                requireView().findViewById<ImageView>(R.id.button_cancella_testo_ricerca).visibility = View.GONE

                if (!s.isNullOrBlank())
                    requireView().findViewById<ImageView>(R.id.button_cancella_testo_ricerca).visibility = View.VISIBLE

            }
        })
    }

    /**
     * The school id is sent under the key id_spot; the id_spot argument is not used. A null
     * id_scuola throws at the !!. The reply goes to SeguiCallback.
     */
    override fun segui(id_spot: String?, id_scuola: String?) {
        val url= QueryUrl(TipoUrl.SETPREFERITO)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("id_spot", id_scuola!!)

        val url_completo = url.urlCompleto
        val json = url.body
        val okHttpClient = OkHttpClient()
        val requestBody = json.toRequestBody()
        val request: Request = Request.Builder()
            .method("POST", requestBody)
            .url(url_completo)
            .build()
        okHttpClient.newCall(request).enqueue(SeguiCallback())

    }
}
