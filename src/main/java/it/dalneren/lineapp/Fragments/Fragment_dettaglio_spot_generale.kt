/*
 * Shows the general detail page of one spot: name, region, features, follower count, a map with a
 * marker, a weather forecast split into three-hour bands, and a gallery. onCreateView inflates the
 * layout and wires click listeners that need only the constructor's spot. onActivityCreated then
 * fills texts and icons, starts the weather and gallery POST requests through OkHttp, and sets up
 * the MapView, which answers through onMapReady. The weather pager and the band list are kept in
 * step through the adapter and adapterFasce fields: a page swipe updates the band, and clickFascia
 * updates the page. The onDataReceived overloads refresh the bell icon or the follower count.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import it.dalneren.lineapp.Adapter.FasciaOrariaMeteoAdapter
import it.dalneren.lineapp.Adapter.MeteoAdapter
import it.dalneren.lineapp.Interfacce.CallBackListenerAdd
import it.dalneren.lineapp.Interfacce.CallBackListenerAddSegnalazione
import it.dalneren.lineapp.Interfacce.CallbackListenerNotificaMeteo
import it.dalneren.lineapp.Model.Bacheca
import it.dalneren.lineapp.Model.Meteo
import it.dalneren.lineapp.Model.Segnalazione
import it.dalneren.lineapp.Model.Spot
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.Apri
import it.dalneren.lineapp.UtilityClass.CallBackListenerAddPost
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.util.Calendar
import java.util.TimeZone

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The spot comes in through the constructor and is read by nearly every method; the follower
 * handler also mutates its count_preferiti.
 */
class Fragment_dettaglio_spot_generale(var spot: Spot) : Fragment(), OnMapReadyCallback, CallbackListenerNotificaMeteo,CallBackListenerAddPost,CallBackListenerAddSegnalazione,CallBackListenerAdd {


    var dati: Meteo? = null
    /**
     * Both adapters are read by the page-change callback and by clickFascia, so they must be
     * assigned before a page is selected or a band is clicked, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: MeteoAdapter
    lateinit var adapterFasce: FasciaOrariaMeteoAdapter
    /**
     * Hides Fragment.getContext inside this class; it is set in onAttach, and the cast throws
     * ClassCastException if the host is not an AppCompatActivity.
     */
    lateinit var context: AppCompatActivity
    /**
     * Created with the fragment, so oraCorrente reflects the hour when the instance was built, not
     * when the page is viewed.
     */
    var calendar = Calendar.getInstance()
    var oraCorrente = 0
    /**
     * Starts false; the overlay click listener flips it to show or hide the enlarge hint and the
     * directions button.
     */
    var mappaAperta = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Every listener and dialog below uses this activity reference, so it must be set before
        // onCreateView runs.
        this.context = context as AppCompatActivity
    }

    /**
     * Runs after onCreateView, so requireView() already returns the inflated layout here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        // Hour from 0 to 23, later turned into a band index by selezionaFasciaOraria.
        oraCorrente = calendar.get(Calendar.HOUR_OF_DAY)

        requireView().findViewById<RecyclerView>(R.id.recycler_view_ore_fasce_meteo).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // A null, empty or whitespace-only webcam value hides the live-cam button; otherwise the
        // button opens the webcam page.
        if (spot.webcam.isNullOrBlank()) {
            requireView().findViewById<ImageButton>(R.id.live_cam_icon).visibility = View.GONE
        } else {
            requireView().findViewById<ImageButton>(R.id.live_cam_icon).setOnClickListener {
                var fragment_webcam = Fragment_profilo_info("WebCam", spot.webcam)
                // Stored in Fragment_spot's shared field before the transaction replaces the main
                // frame layout.
                Fragment_spot.presetDettaglioSpot = "generale"
                context.supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit).replace(R.id.frame_layout_main, fragment_webcam).addToBackStack(null).commit()
            }
        }


        // Both "url" and "body" must be in the arguments bundle; if either is missing, !! throws
        // NullPointerException before any request is made.
        getMeteo(arguments?.getString("url")!!, arguments?.getString("body")!!, requireView())

        // The MapView lifecycle calls must run in this order: onCreate before onResume, and both
        // before getMapAsync. The map then reports back through onMapReady. The rest of its
        // lifecycle is forwarded from onResume, onPause, onDestroyView and onLowMemory.
        requireView().findViewById<MapView>(R.id.map_view_dettaglio_spot_localizzazione).onCreate(savedInstanceState)
        requireView().findViewById<MapView>(R.id.map_view_dettaglio_spot_localizzazione).onResume()
        requireView().findViewById<MapView>(R.id.map_view_dettaglio_spot_localizzazione).getMapAsync(this)

        // The zone's offset in force now, daylight saving included. Integer division
        // truncates, so 3_600_000 ms gives 1, and a +5:30 zone (19_800_000 ms) gives 5. The result
        // is sent as fuso_orario with the gallery request.
        val timezone = TimeZone.getDefault()
        val offsetInMillis = timezone.getOffset(System.currentTimeMillis())
        val offsetInHours = offsetInMillis / (1000 * 60 * 60)


        // Only switches the bell on; when alert is false, the layout's own image stays until
        // onDataReceived(Spot) sets it.
        if (spot.alert) {
            requireView().findViewById<ImageButton>(R.id.image_view_notifica_meteo).setImageResource(R.drawable.bell_icon_on)
        }

        // With a school set, the home-spot icon is highlighted only if one of the spot's child
        // schools has the same id; a null scuole_figlie leaves it unhighlighted. With no school
        // set, the button is hidden.
        if (AppPreferences.id_scuola != "") {
            var associato = false
            spot.scuole_figlie?.forEach {
                if (it.id == AppPreferences.id_scuola) {
                    associato = true
                }
            }
            if(associato){
                requireView().findViewById<ImageButton>(R.id.image_button_home_spot).setImageResource(R.drawable.homespot_icon_sel)
            }

        } else {
            requireView().findViewById<ImageButton>(R.id.image_button_home_spot).visibility = View.GONE
        }

        // Only the exact string "0" counts as not locked; any other value takes the secret branch
        // and keeps the add-user button visible.
        if (spot.is_locked == "0") {
            requireView().findViewById<TextView>(R.id.text_view_dettaglio_spot_nome).text = spot.nome
            requireView().findViewById<ImageButton>(R.id.image_button_add_user_sercret_spot).visibility = View.GONE
        } else {
            val imageSpan = ImageSpan(context, R.drawable.secretspot_icon, ImageSpan.ALIGN_BASELINE)
            // The appended space is the character the icon replaces: for nome "Reef", the text
            // "Reef " has length 5, and the span covers index 4 to 5.
            val index = (spot.nome + " ").length
            val spannable = SpannableString(spot.nome + " ")
            spannable.setSpan(imageSpan, index - 1, index, 0)
            requireView().findViewById<TextView>(R.id.text_view_dettaglio_spot_nome).text = spannable

        }

        // Both "true" and "1" mean followed; any other value, null included, shows the Follow
        // style.
        if (spot.flag_preferito == "true" || spot.flag_preferito == "1") {
            requireView().findViewById<Button>(R.id.button_dettaglio_spot_segui).setBackgroundResource(R.drawable.btn_following)
            requireView().findViewById<Button>(R.id.button_dettaglio_spot_segui).text = "Following"
        } else {
            requireView().findViewById<Button>(R.id.button_dettaglio_spot_segui).setBackgroundResource(R.drawable.btn_follow)
            requireView().findViewById<Button>(R.id.button_dettaglio_spot_segui).text = "Follow"
        }


        // A null or empty list hides the associated-schools row; otherwise tapping it opens the
        // list of those schools.
        if (spot.scuole_figlie.isNullOrEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.layout_scuole_associate).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_scuole_associate).setOnClickListener {
                Apri(context).commit(Fragment_profilo_dettaglio_scuole_seguite(spot.scuole_figlie),R.id.frame_layout_main)}

        }

        requireView().findViewById<TextView>(R.id.text_view_dettaglio_spot_regione).text = spot.subregion + ", " + spot.region
        requireView().findViewById<TextView>(R.id.text_view_dettaglio_spot_numero_followers).text = spot.count_preferiti.toString() + " followers"
        // Copies the count into the companion field, which onDataReceived(Boolean) increments
        // together with spot.count_preferiti.
        numero_followers = spot.count_preferiti
        requireView().findViewById<TextView>(R.id.text_view_dettaglio_spot_spot).text = spot.tipologia
        requireView().findViewById<TextView>(R.id.text_view_dettaglio_spot_fondale).text = spot.bottom_types
        requireView().findViewById<TextView>(R.id.text_view_dettaglio_spot_mareggiata_ottimale).text = spot.dir_mareggiata
        requireView().findViewById<TextView>(R.id.text_view_dettaglio_spot_vento_ottimale).text = spot.dir_vento
        requireView().findViewById<TextView>(R.id.text_view_dettaglio_spot_onda).text = spot.tipo_onda
        if (spot.experience_id != null) {
            // Codes "1" to "4" map to the four difficulty strings; any other non-null code leaves
            // the text as the layout defines it, while null shows "-".
            when (spot.experience_id) {
                "1" -> {
                    requireView().findViewById<TextView>(R.id.text_view_dettaglio_spot_difficolta).text = context.getString(R.string.beginner)
                }
                "2" -> {
                    requireView().findViewById<TextView>(R.id.text_view_dettaglio_spot_difficolta).text = context.getString(R.string.intermediate)
                }
                "3" -> {
                    requireView().findViewById<TextView>(R.id.text_view_dettaglio_spot_difficolta).text = context.getString(R.string.advanced)
                }
                "4" -> {
                    requireView().findViewById<TextView>(R.id.text_view_dettaglio_spot_difficolta).text = context.getString(R.string.all_levels)
                }
            }
        } else {
            requireView().findViewById<TextView>(R.id.text_view_dettaglio_spot_difficolta).text = "-"
        }

        // Hidden before the gallery request goes out.
        requireView().findViewById<TextView>(R.id.textview_noresults_gallery_spot).visibility = View.GONE
        // The gallery request carries the user's uid and token, the spot id, and the whole-hour
        // offset computed above.
        val query = QueryUrl(TipoUrl.GETGALLERYSPOT)
        query.addParam("uid", AppPreferences.uid)
        query.addParam("token", AppPreferences.token)
        query.addParam("id_spot", spot.id)
        query.addParam("fuso_orario", offsetInHours.toString())
        getDatiSpotGalleria(query.urlCompleto, query.body)


        requireView().findViewById<Button>(R.id.text_view_indicazioni_stradali_spot).setOnClickListener {
            // Builds a turn-by-turn navigation URI from the spot's coordinates, aimed only at the
            // Google Maps app.
            val gmmIntentUri = Uri.parse("google.navigation:q=" + spot.latitudine + "," + spot.longitudine)
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.setPackage("com.google.android.apps.maps")

            // resolveActivity returns null when no installed app handles the intent, and then the
            // tap does nothing instead of crashing.
            mapIntent.resolveActivity(context.packageManager)?.let {
                startActivity(mapIntent)
            }

        }


    }


    companion object {
        /**
         * Static, so every instance of this fragment shares one follower counter.
         */
        var numero_followers = 0
    }


    /**
     * Assigned only in onMapReady, so it cannot be read before the map has been delivered.
     */
    private lateinit var map: GoogleMap
    /**
     * Wires only listeners whose data is already known from the constructor's spot; the
     * data-dependent views are filled later in onActivityCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        val rootView = inflater.inflate(R.layout.fragment_dettaglio_spot_generale, container, false)
        // The progress bar is visible from inflation until the weather callback changes it.
        rootView.findViewById<ProgressBar>(R.id.progress_bar_spot_generale).visibility = View.VISIBLE
        // The home-spot button gets a click handler only when the user owns the spot; otherwise it
        // stays inert.
        if (spot.flag_owner) {
            rootView.findViewById<ImageButton>(R.id.image_button_home_spot).setOnClickListener(HomeSpotClickListener(this, rootView))
        }
        rootView.findViewById<Button>(R.id.button_dettaglio_meteo).setOnClickListener {

            val dialog = Fragment_dettaglio_meteo(spot.id)
            dialog.show(context.supportFragmentManager, "dettaglio_meteo")
        }
        // Tapping Follow is handled by FollowClickListener, which receives this fragment.
        rootView.findViewById<Button>(R.id.button_dettaglio_spot_segui).setOnClickListener(FollowClickListener(this))
        rootView.findViewById<ImageButton>(R.id.image_button_add_user_sercret_spot).setOnClickListener {
            val aggiungiUtenteDialog = Fragment_profilo_cerca_utente(null, spot.id, true, this)
            aggiungiUtenteDialog.show(context.supportFragmentManager, "add_utente_spot_Segreto")
        }

        rootView.findViewById<ImageButton>(R.id.image_view_notifica_meteo).setOnClickListener {
            val dialog = Fragment_notifica_previsione(this, spot)
            dialog.show(context.supportFragmentManager, "notifica_previsione")
        }

        // Both branches open the likes list with 3 and the spot id. Only the exact value "1" adds
        // the extra argument 1, so a value other than "0" or "1" shows as secret above but opens
        // the list without it.
        rootView.findViewById<TextView>(R.id.text_view_dettaglio_spot_numero_followers).setOnClickListener {
            val apri = Apri(context)
            if (spot.is_locked == "1") {
                apri.like(3, spot.id, 1)
            } else {
                apri.like(3, spot.id)
            }
        }

        // Opening hides the enlarge hint with INVISIBLE, which keeps its space, and shows the
        // directions button; closing sets both to GONE.
        rootView.findViewById<View>(R.id.view_sfumatura_dettaglio_spot).setOnClickListener {
            mappaAperta = !mappaAperta
            if (mappaAperta) {
                rootView.findViewById<View>(R.id.ingranditore_mappa).visibility = View.INVISIBLE
                rootView.findViewById<Button>(R.id.text_view_indicazioni_stradali_spot).visibility = View.VISIBLE
            } else {
                rootView.findViewById<View>(R.id.ingranditore_mappa).visibility = View.GONE

                rootView.findViewById<Button>(R.id.text_view_indicazioni_stradali_spot).visibility = View.GONE

            }

        }

        rootView.findViewById<ViewPager2>(R.id.view_pager_dettaglio_spot_generale).registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                // A swipe moves the dot indicator, highlights the matching band in the band list,
                // and tells the page adapter the new band without notifying it.
                override fun onPageSelected(position: Int) {
                    setIndicatorePaginaCorrente(position, rootView)
                    adapterFasce.fasciaCorrente = position
                    adapterFasce.notifyDataSetChanged()

                    adapter.fascia = position
                }
            }
        )


        return rootView
    }


    /**
     * The reverse of the page callback: a tapped band is set on both adapters, and only the
     * pager's current page is rebound. The pager itself is not moved to another page.
     */
    fun clickFascia(position: Int) {
        adapterFasce.fasciaCorrente = position
        adapter.fascia = position
        requireView().findViewById<ViewPager2>(R.id.view_pager_dettaglio_spot_generale).let {
            adapter.notifyItemChanged(it.currentItem)

        }
        adapterFasce.notifyDataSetChanged()


    }

    /**
     * The progress bar is shown before the request starts. OkHttp's enqueue delivers the response
     * to MeteoSpotCallback on a background thread, not the main thread.
     */
    fun getMeteo(url: String, body: String, rootView: View) {

        rootView.findViewById<ProgressBar>(R.id.progress_bar_spot_generale).visibility = View.VISIBLE
        val client = OkHttpClient() // creo la connessione
        // toRequestBody is called without a media type, so the POST carries the raw string with no
        // Content-Type from the body.
        val reqbody = body.toRequestBody() // imposto l'oggetto body della chiamata
        val request = Request.Builder()
            .method("POST", reqbody)
            .url(url)
            .build()

        // MeteoSpotCallback gets this fragment and the root view.
        client.newCall(request).enqueue(MeteoSpotCallback(this, rootView))


    }

    override fun onResume() {
        super.onResume()
        // On the first display, this repeats the MapView.onResume already made in
        // onActivityCreated.
        requireView().findViewById<MapView>(R.id.map_view_dettaglio_spot_localizzazione).onResume()
    }

    override fun onPause() {
        // The MapView is paused before the fragment's own pause.
        requireView().findViewById<MapView>(R.id.map_view_dettaglio_spot_localizzazione).onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // Runs before super, while the fragment's view is still available to requireView().
        requireView().findViewById<MapView>(R.id.map_view_dettaglio_spot_localizzazione).onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Uses the nullable view because low-memory calls can arrive when no view exists, and then
        // the call is skipped.
        view?.findViewById<MapView>(R.id.map_view_dettaglio_spot_localizzazione)?.onLowMemory()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        googleMap?.let {
            map = it
            val coordinatesSpot = LatLng(spot.latitudine.toDouble(), spot.longitudine.toDouble())
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinatesSpot, 14F))
            map.addMarker(MarkerOptions().position(coordinatesSpot))
        }
    }

    fun getDatiSpotGalleria(url: String, body: String) {
        val client = OkHttpClient() // creo la connessione
        val reqbody = body.toRequestBody() // imposto l'oggetto body della chiamata
        val request = Request.Builder()
            .method("POST", reqbody)
            .url(url)
            .build()

        // Each request starts GallerySpotCallback with a new empty list.
        client.newCall(request).enqueue(GallerySpotCallback(this, arrayListOf()))


    }

    /**
     * Unlike onActivityCreated, this sets the bell in both directions, so it can also switch the
     * icon off.
     */
    override fun onDataReceived(spot: Spot) {
        if (spot.alert) {
            requireView().findViewById<ImageButton>(R.id.image_view_notifica_meteo).setImageResource(R.drawable.bell_icon_on)
        } else {
            requireView().findViewById<ImageButton>(R.id.image_view_notifica_meteo).setImageResource(R.drawable.ic_bell_icon_off)
        }
    }

    /**
     * Splits the day into eight three-hour bands, the same as hour divided by 3: hour 14 gives
     * band 4, and hour 23 gives band 7. The final return 0 is only a default, since HOUR_OF_DAY
     * stays within 0 to 23.
     */
    fun selezionaFasciaOraria(): Int {
        val hours = oraCorrente

        if (hours in 0..2) {
            return 0
        }
        if (hours in 3..5) {
            return 1
        }
        if (hours in 6..8) {
            return 2
        }
        if (hours in 9..11) {
            return 3
        }
        if (hours in 12..14) {
            return 4
        }
        if (hours in 15..17) {
            return 5
        }
        if (hours in 18..20) {
            return 6
        }
        if (hours in 21..23) {
            return 7
        }

        return 0

    }


    fun setIndicatoriPagina(numeroPagine: Int) {

        // Hides surplus dots from the top down: 5 pages hides dots 6 and 7, and 4 or fewer hides
        // 5, 6 and 7. Dots 1 to 4 always stay, and nothing here shows a dot again once hidden.
        if (numeroPagine <= 6) {
            if (requireView().findViewById<ImageView>(R.id.pag_7) != null) {
                requireView().findViewById<ImageView>(R.id.pag_7).visibility = View.GONE
            }
        }
        if (numeroPagine <= 5) {
            if (requireView().findViewById<ImageView>(R.id.pag_6) != null) {
                requireView().findViewById<ImageView>(R.id.pag_6).visibility = View.GONE
            }
        }
        if (numeroPagine <= 4) {
            if (requireView().findViewById<ImageView>(R.id.pag_5) != null) {
                requireView().findViewById<ImageView>(R.id.pag_5).visibility = View.GONE
            }
        }
    }

    // imposta l'indicatore pagina
    fun setIndicatorePaginaCorrente(position: Int, rootView: View) {
        // All seven dots are reset first so that only one is ever active; a position outside 0 to
        // 6 leaves every dot inactive.
        rootView.findViewById<ImageView>(R.id.pag_1).setImageResource(R.drawable.dot)
        rootView.findViewById<ImageView>(R.id.pag_2).setImageResource(R.drawable.dot)
        rootView.findViewById<ImageView>(R.id.pag_3).setImageResource(R.drawable.dot)
        rootView.findViewById<ImageView>(R.id.pag_4).setImageResource(R.drawable.dot)
        rootView.findViewById<ImageView>(R.id.pag_5).setImageResource(R.drawable.dot)
        rootView.findViewById<ImageView>(R.id.pag_6).setImageResource(R.drawable.dot)
        rootView.findViewById<ImageView>(R.id.pag_7).setImageResource(R.drawable.dot)

        when (position) {
            0 -> {
                rootView.findViewById<ImageView>(R.id.pag_1).setImageResource(R.drawable.dot_active)
            }
            1 -> {
                rootView.findViewById<ImageView>(R.id.pag_2).setImageResource(R.drawable.dot_active)
            }
            2 -> {
                rootView.findViewById<ImageView>(R.id.pag_3).setImageResource(R.drawable.dot_active)

            }
            3 -> {
                rootView.findViewById<ImageView>(R.id.pag_4).setImageResource(R.drawable.dot_active)
            }
            4 -> {
                rootView.findViewById<ImageView>(R.id.pag_5).setImageResource(R.drawable.dot_active)
            }
            5 -> {
                rootView.findViewById<ImageView>(R.id.pag_6).setImageResource(R.drawable.dot_active)
            }
            6 -> {
                rootView.findViewById<ImageView>(R.id.pag_7).setImageResource(R.drawable.dot_active)
            }
        }
    }

    override fun onDataReceived(chiudi: Boolean) {
        // Only a false value changes anything, and then the static counter and the spot's own
        // count each rise by one before the label is rewritten from the spot's count.
        if (!chiudi) {
            numero_followers++
            spot.count_preferiti++
            requireView().findViewById<TextView>(R.id.text_view_dettaglio_spot_numero_followers).text = spot.count_preferiti.toString() + " followers"
        }
    }

    override fun onDataReceived(bacheca: Bacheca?) {

    }

    override fun onDataReceived(segnalazione: Segnalazione?) {

    }

}
