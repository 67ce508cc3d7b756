/*
 * Shows the detail screen of one school, built from the Scuola passed to the constructor.
 * onCreateView inflates the layout, starts the embedded map and calls getDatiScuola, which fills
 * each section and hides views whose data is empty or flagged "0". Taps either open other
 * fragments through the host activity's support fragment manager with a back-stack entry, or open
 * external apps through implicit intents checked with resolveActivity first. Three network calls
 * (follow, home spot lookup and gallery) post OkHttp requests built by QueryUrl, and their results
 * go to callback classes that receive this fragment. The map's lifecycle is forwarded by hand from
 * the fragment callbacks, and onMapReady centres the map on the school's coordinates.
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Interfacce.CallBackListenerAddSegnalazione
import it.dalneren.lineapp.Model.Bacheca
import it.dalneren.lineapp.Model.Foto
import it.dalneren.lineapp.Model.Membro
import it.dalneren.lineapp.Model.Scuola
import it.dalneren.lineapp.Model.Segnalazione
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.Apri
import it.dalneren.lineapp.UtilityClass.CallBackListenerAddPost
import it.dalneren.lineapp.UtilityClass.CircleTransform
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.util.TimeZone

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Every method reads the school from the constructor property scuola. The implemented interfaces
 * make this fragment the map-ready receiver and a receiver for post and report data.
 */
class Fragment_dettaglio_scuola_scuola(var scuola: Scuola): Fragment(), OnMapReadyCallback, CallBackListenerAddPost,
    CallBackListenerAddSegnalazione {
    /**
     * Set in onAttach by casting the context, so the host must be an AppCompatActivity. It
     * supplies the fragment manager, the package manager and the context for ImageSpan, and
     * reading it before onAttach throws UninitializedPropertyAccessException.
     */
    lateinit var appContext: AppCompatActivity
    /**
     * Assigned only in onMapReady, so it cannot be used before the map has loaded.
     */
    private lateinit var map:GoogleMap
    /**
     * Toggled by taps on the shading view; false means the small map, with the enlarger and the
     * directions button hidden.
     */
    private var mappaAperta:Boolean = false
    /**
     * Stays 0 until getDatiScuola copies scuola.count_preferiti into it.
     */
    var numeroFollower: Int=0

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance: each call to getDatiScuola
         * overwrites it with the members of the school just shown.
         */
        lateinit var membri: List<Membro>
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        appContext = context as AppCompatActivity
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The members screen is added on top with add rather than replace, so this fragment and
        // its view stay in place underneath, and Back pops the members screen off again.
        requireView().findViewById<RelativeLayout>(R.id.layout_dettaglio_scuola_membri).setOnClickListener {
            val fragment:Fragment = Fragment_dettaglio_scuola_membri(scuola,1)
            val fragmentManager: FragmentManager = appContext.supportFragmentManager
            val transaction:FragmentTransaction = fragmentManager.beginTransaction()
            // The four animations are, in order, enter, exit, pop-enter and pop-exit, so going
            // back slides the other way.
            transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
            transaction.add(R.id.frame_layout_main,fragment).addToBackStack(null).commit()
        }
    }
    override fun onResume() {
        super.onResume()
        requireView().findViewById<MapView>(R.id.map_view_dettaglio_scuola_localizzazione).onResume()
    }

    override fun onPause() {
        // The map is paused before super.onPause so it stops while the view is still in its
        // running state.
        requireView().findViewById<MapView>(R.id.map_view_dettaglio_scuola_localizzazione).onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // The MapView is destroyed before super.onDestroyView, while requireView still returns the
        // view.
        requireView().findViewById<MapView>(R.id.map_view_dettaglio_scuola_localizzazione).onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Uses safe calls because this callback can arrive when no view exists, and requireView
        // would then throw.
        view?.findViewById<MapView>(R.id.map_view_dettaglio_scuola_localizzazione)?.onLowMemory()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =  inflater.inflate(R.layout.fragment_dettaglio_scuola_scuola, container, false)
        // The MapView needs the host's lifecycle calls forwarded by hand (the rest from the
        // callbacks below), and onCreate must run before getMapAsync.
        view.findViewById<MapView>(R.id.map_view_dettaglio_scuola_localizzazione).onCreate(savedInstanceState)
        view.findViewById<MapView>(R.id.map_view_dettaglio_scuola_localizzazione).onResume()
        view.findViewById<MapView>(R.id.map_view_dettaglio_scuola_localizzazione).getMapAsync(this)
        // Tapping the follower count opens the followers list through getFollowersScuola.
        view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_numero_followers).setOnClickListener {
            getFollowersScuola()
        }
        view.findViewById<View>(R.id.view_sfumatura_scuola).setOnClickListener {
            // Each tap flips the flag and then shows or hides the enlarger and the directions
            // button together, so the two views always share one visibility.
            mappaAperta = !mappaAperta
            if (mappaAperta) {
                view.findViewById<View>(R.id.ingranditore_mappa_scuola).visibility = View.VISIBLE
                view.findViewById<Button>(R.id.text_view_indicazioni_stradali_scuola).visibility = View.VISIBLE

            } else {
                view.findViewById<View>(R.id.ingranditore_mappa_scuola).visibility = View.GONE
                view.findViewById<Button>(R.id.text_view_indicazioni_stradali_scuola).visibility = View.GONE

            }
            // Asks the map container to measure itself again after the visibility change, so its
            // size follows the views that were shown or hidden.
            view.findViewById<ConstraintLayout>(R.id.layout_mappa_piccola_scuola).requestLayout()
        }
        view.findViewById<Button>(R.id.text_view_indicazioni_stradali_scuola).setOnClickListener {
            // Builds a navigation URI from the coordinates, so latitude 45.1 and longitude 9.2
            // give "google.navigation:q=45.1,9.2". setPackage limits the intent to the Google Maps
            // app; if that app is missing, resolveActivity returns null and the tap does nothing.
            val gmmIntentUri = Uri.parse("google.navigation:q=" + scuola.latitudine + "," + scuola.longitudine)
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.setPackage("com.google.android.apps.maps")
            // Attempt to start an activity that can handle the Intent
            if (mapIntent.resolveActivity(appContext.packageManager) != null) {
                startActivity(mapIntent)
            }
        }
        // Filling the views here, before the view is returned, means every listener set in
        // getDatiScuola exists as soon as the screen appears.
        getDatiScuola(view)


        return view
    }
    private fun getFollowersScuola() {
        // Opens the followers list through the app's Apri helper, passing the school id and the
        // fixed first argument 3.
        Apri(appContext).like(3,scuola.id)
    }
    /**
     * Goes through the school's fields one by one: present values are written into their views,
     * often with a tap action; missing values hide their views with GONE so they take no space. At
     * the end it starts the gallery request and wires up the follow button.
     */
    private fun getDatiScuola(view:View){
        val pm = appContext.packageManager
        val localizzazione = view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_regione)
        localizzazione.text = scuola.region+", " + scuola.subregion

        // String.toBoolean is true only for "true" in any letter case, so any other value,
        // including "1", shows the Follow state. The tag records the current state on the button
        // itself.
        if(scuola.flag_preferito.toBoolean()){
            view.findViewById<Button>(R.id.button_dettaglio_scuola_segui).setBackgroundResource(R.drawable.btn_following)
            view.findViewById<Button>(R.id.button_dettaglio_scuola_segui).text="Following"
            view.findViewById<Button>(R.id.button_dettaglio_scuola_segui).tag="1"
        }else{
            view.findViewById<Button>(R.id.button_dettaglio_scuola_segui).setBackgroundResource(R.drawable.btn_follow)
            view.findViewById<Button>(R.id.button_dettaglio_scuola_segui).text="Follow"
            view.findViewById<Button>(R.id.button_dettaglio_scuola_segui).tag="0"

        }
        // The logo is loaded only when its path is non-empty, because Picasso rejects an empty
        // path. CircleTransform crops the image into a circle.
        if (scuola.logo.isNotEmpty()){
            Picasso.get().load(scuola.logo).transform(CircleTransform(2, 10f)).into(view.findViewById<ImageView>(R.id.image_view_dettaglio_scuola_logo))
        }
        // Each contact field follows the same rule: when it is non-empty it is shown with a tap
        // action, and when it is empty its view is set to GONE.
        if(scuola.indirizzo1.isNotEmpty()){
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_indirizzo).text = scuola.indirizzo1
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_indirizzo).setOnClickListener {
                val gmmIntentUri = Uri.parse("google.navigation:q=" + scuola.latitudine + "," + scuola.longitudine)
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                mapIntent.setPackage("com.google.android.apps.maps")
                // Attempt to start an activity that can handle the Intent
                if (mapIntent.resolveActivity(appContext.packageManager) != null) {
                    startActivity(mapIntent)
                }
            }
        }else{
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_indirizzo).visibility = View.GONE
        }
        if(scuola.tel1.isNotEmpty()){
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_telefono1).text = scuola.tel1
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_telefono1).setOnClickListener {
                // ACTION_DIAL only opens the dialer with the number filled in, so it needs no call
                // permission.
                val intent = Intent(Intent.ACTION_DIAL);
                intent.data = Uri.parse("tel:"+scuola.tel1)
                if (intent.resolveActivity(pm) != null) {
                    startActivity(intent)
                }
            }
        }else{
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_telefono1).visibility = View.GONE
        }
        if(scuola.tel2.isNotEmpty()){
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_telefono2).text = scuola.tel2
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_telefono2).setOnClickListener {
                val intent = Intent(Intent.ACTION_DIAL);
                intent.data = Uri.parse("tel:"+scuola.tel2)
                if (intent.resolveActivity(pm) != null) {
                    startActivity(intent)
                }
            }
        }else{
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_telefono2).visibility = View.GONE

        }
        if(scuola.website.isNotEmpty()){
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_sito_web).text = scuola.website
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_sito_web).setOnClickListener {
                val fragment:Fragment = Fragment_profilo_info("WebSite", "http://"+ scuola.website )
                val fragmentManager: FragmentManager = appContext.supportFragmentManager
                // Sets a static value on Fragment_spot before the navigation happens.
                Fragment_spot.presetDettaglioSpot = "generale"
                val transaction:FragmentTransaction = fragmentManager.beginTransaction()
                transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
                transaction.replace(R.id.frame_layout_main,fragment).addToBackStack(null).commit()
            }

        }else{
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_sito_web).visibility = View.GONE
        }
        if(scuola.email.isNotEmpty()){
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_email).text = scuola.email
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_email).setOnClickListener {
                // ACTION_SENDTO with a bare "mailto:" URI limits the choice to email apps. The
                // recipient goes in EXTRA_EMAIL, which expects an array of addresses.
                val intent = Intent(Intent.ACTION_SENDTO);
                intent.data = Uri.parse("mailto:")
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(scuola.email))
                if (intent.resolveActivity(pm) != null) {
                    startActivity(intent)
                }
            }
        }else{
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_email).visibility = View.GONE
        }

        // A null, empty or whitespace-only presentation phrase hides its view.
        if(scuola.frase_presentazione.isNullOrBlank()){
            view.findViewById<TextView>(R.id.textView_frase_presentazione_scuola).visibility = View.GONE
        }else{
            view.findViewById<TextView>(R.id.textView_frase_presentazione_scuola).text = scuola.frase_presentazione
        }
        // home_spot must be non-null here, or the !! throws. A blank id hides all three home spot
        // views.
        if(scuola.home_spot!!.id.isNullOrBlank()){
            view.findViewById<RelativeLayout>(R.id.layout_contenitore_home_spot).visibility = View.GONE
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_home_spot).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.layout_dettaglio_scuola_home_spot).visibility = View.GONE
        }else{
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_nome_home_spot).text = scuola.home_spot!!.nome
            // The home spot shows subregion before region, the reverse of the school's own
            // "region, subregion" line.
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_regione_home_spot).text = scuola.home_spot!!.subregion + ", " + scuola.home_spot!!.region
            view.findViewById<LinearLayout>(R.id.layout_dettaglio_scuola_home_spot).setOnClickListener {
                // The home spot data is fetched only when the user taps it, through cercaSpot.
                cercaSpot(view)
            }
        }

        // The icon after the name depends on the two flags: 0/0 shows the plain name and hides the
        // type line; 1/0 uses the star and hides the adaptive label; 0/1 uses the adaptive icon
        // and hides the affiliated label; 1/1 uses the combined icon. Any other value matches none
        // of the inner branches and leaves span null.
        var span:ImageSpan? = null
        if (scuola.flag_federazione == 0 && scuola.flag_adaptive == 0) {
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_nome).text = scuola.nome
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_tipologia).visibility=View.GONE
        } else {
            if (scuola.flag_federazione == 1 && scuola.flag_adaptive == 0) {
                view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_adaptive).visibility=View.GONE
                span = ImageSpan(appContext, R.drawable.star, ImageSpan.ALIGN_BASELINE); //scuola federata
            }
            if (scuola.flag_federazione == 0 && scuola.flag_adaptive == 1) {
                view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_affiliata).visibility=View.GONE
                span =
                    ImageSpan(appContext, R.drawable.adaptive_icon, ImageSpan.ALIGN_BASELINE);//scuola adaptive
            }

            if (scuola.flag_federazione == 1 && scuola.flag_adaptive == 1) {
                span = ImageSpan(appContext, R.drawable.federazione_adaptive, ImageSpan.ALIGN_BASELINE);//scuola federata e adaptive
            }
            // A trailing space is added so the span covers that one character. For "Alpha", the
            // text "Alpha " has length 6, the span runs from 5 to 6, and the icon replaces the
            // space right after the name.
            val testo = scuola.nome+" "
            val lunghezza = testo.length
            val spannable:SpannableString = SpannableString(testo)
            spannable.setSpan(span, lunghezza - 1, lunghezza,0)
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_nome).setText(spannable);
        }
        if(scuola.tipologia.isNullOrBlank()){
            view.findViewById<TextView>(R.id.text_view_altre_attivita).visibility=View.GONE
            view.findViewById<LinearLayout>(R.id.layout_contenitore_altre_attivita).visibility=View.GONE
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_kitesurf).visibility=View.GONE
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_surf).visibility=View.GONE
            view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_windsurf).visibility=View.GONE
        }else{
            // tipologia is a comma-separated list in which index 0 is surf, 1 windsurf and 2
            // kitesurf. For example, "1,0,1" hides only windsurf, while "0,0,0" hides the whole
            // section with its heading. The list needs at least three entries, or the indexing
            // throws.
            val servizi = scuola.tipologia?.split(",")?.toTypedArray()

            if(servizi!![0].trim()=="0" && servizi[1].trim()=="0" && servizi[2].trim()=="0"){
                view.findViewById<TextView>(R.id.text_view_altre_attivita).visibility=View.GONE
                view.findViewById<LinearLayout>(R.id.layout_contenitore_altre_attivita).visibility=View.GONE
                view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_kitesurf).visibility=View.GONE
                view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_surf).visibility=View.GONE
                view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_windsurf).visibility=View.GONE
            }else{
                if(servizi[0].trim()=="0"){
                    view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_surf).visibility=View.GONE
                }
                if(servizi[1].trim()=="0"){
                    view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_windsurf).visibility=View.GONE
                }
                if(servizi[2].trim()=="0"){
                    view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_kitesurf).visibility=View.GONE
                }
            }
        }
        if(scuola.attivita != null){
            // attivita holds five comma-separated entries, in the order SUP, yoga, SUP yoga, surf
            // skate and surf training, and each "0" hides its view. Fewer than five entries make
            // the indexing throw.
            val a_extra = scuola.attivita!!.split(",").toTypedArray()
            if(a_extra[0].trim()=="0"){
                view.findViewById<TextView>(R.id.text_view_sup).visibility=View.GONE
            }
            if(a_extra[1].trim()=="0"){
                view.findViewById<TextView>(R.id.text_view_yoga).visibility=View.GONE
            }
            if(a_extra[2].trim()=="0"){
                view.findViewById<TextView>(R.id.text_view_sup_yoga).visibility=View.GONE
            }
            if(a_extra[3].trim()=="0"){
                view.findViewById<TextView>(R.id.text_view_surf_skate).visibility=View.GONE
            }
            if(a_extra[4].trim()=="0"){
                view.findViewById<TextView>(R.id.text_view_surf_training).visibility=View.GONE
            }
        }else{
            // With no attivita at all, every extra activity and the "other activities" heading are
            // hidden.
            view.findViewById<TextView>(R.id.text_view_sup).visibility=View.GONE
            view.findViewById<TextView>(R.id.text_view_yoga).visibility=View.GONE
            view.findViewById<TextView>(R.id.text_view_sup_yoga).visibility=View.GONE
            view.findViewById<TextView>(R.id.text_view_surf_skate).visibility=View.GONE
            view.findViewById<TextView>(R.id.text_view_surf_training).visibility=View.GONE
            view.findViewById<TextView>(R.id.text_view_altre_attivita).visibility=View.GONE
        }
        // Starts the gallery request in the background; the rest of this method carries on without
        // waiting for it.
        getDatiScuolaGalleria(scuola.id)
        membri = scuola.membri_scuola
        numeroFollower = scuola.count_preferiti
        // The label is the count followed by a fixed suffix, so 12 gives "12 followers".
        view.findViewById<TextView>(R.id.text_view_dettaglio_scuola_numero_followers).text = scuola.count_preferiti.toString() + " followers"
        view.findViewById<Button>(R.id.button_dettaglio_scuola_segui).setOnClickListener {
            // The button is passed along so the callback can update the same view after the server
            // answers.
            segui(scuola.id,view.findViewById(R.id.button_dettaglio_scuola_segui))
        }
    }
    /**
     * Posts a spot query with the home spot's id. OkHttp's enqueue runs CercaSpotCallback on a
     * background thread, and the callback receives this fragment.
     */
    private fun cercaSpot(view: View) {
        val query = QueryUrl(TipoUrl.QUERYSPOT)
        query.addParam("uid",AppPreferences.uid)
        query.addParam("token",AppPreferences.token)
        // The two extra boolean arguments are passed to QueryUrl.addParam for this parameter only,
        // and not for uid or token.
        query.addParam("id_spot",scuola.home_spot!!.id, false,true)
        val url = query.urlCompleto
        val body = query.body
        val client = OkHttpClient()
        // toRequestBody(null) sends the body encoded as UTF-8 with no Content-Type header.
        val requestBody = body.toRequestBody(null)
        val request = Request.Builder()
            .method("POST", requestBody)
            .url(url)
            .build()
        client.newCall(request).enqueue(CercaSpotCallback(this))
    }

    /**
     * Posts SETPREFERITO with the school's id under the key id_spot. SeguiCallback gets both this
     * fragment and the button.
     */
    private fun segui(idScuola:String, button:Button) {
        val query = QueryUrl(TipoUrl.SETPREFERITO)
        query.addParam("uid", AppPreferences.uid)
        query.addParam("token", AppPreferences.token)
        query.addParam("id_spot",scuola.id)
        val url = query.urlCompleto
        val body = query.body
        val client = OkHttpClient()
        val requestBody = body.toRequestBody(null)
        val request = Request.Builder()
            .method("POST", requestBody)
            .url(url)
            .build()
        client.newCall(request).enqueue(SeguiCallback(this,button))

    }
    /**
     * Posts a gallery request for up to 50 items, sending the device's UTC offset so the results
     * can be timed for the user's zone. A new, empty list goes to the callback along with this
     * fragment.
     */
    fun getDatiScuolaGalleria(idScuola:String) {
        var tz: TimeZone = TimeZone.getDefault()
        // This is the offset in force now in whole hours, daylight saving included, and integer
        // division drops any fraction. For example, 19800000 ms (+5:30) becomes 5.
        val fuso_orario:Int = tz.getOffset(System.currentTimeMillis())/(1000*60*60)


        val query = QueryUrl(TipoUrl.GETGALLERYSPOT)
        query.addParam("size","50")
        query.addParam("uid",AppPreferences.uid)
        query.addParam("token",AppPreferences.token)
        query.addParam("id_spot",idScuola)
        query.addParam("fuso_orario",fuso_orario.toString())
        val listaPost = mutableListOf<Foto>()
        val url = query.urlCompleto
        val json = query.body
        val client = OkHttpClient()
        val postBody = json.toRequestBody( null)
        val request = Request.Builder()
            .method("POST", postBody)
            .url(url)
            .build()
        client.newCall(request).enqueue(GetDatiScuolaGalleriaCallback(this,listaPost))
    }
    /**
     * Called once the map has loaded. It stores the map, animates the camera to zoom level 14 on
     * the school's converted coordinates, and adds one marker there.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        if (googleMap != null) {
            map = googleMap
            val posizione = LatLng(scuola.latitudine.toDouble(), scuola.longitudine.toDouble())
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(posizione, 14f))
            map.addMarker(MarkerOptions().position(posizione))
        }
    }
    /**
     * Required by CallBackListenerAddPost; nothing is done with the board item here.
     */
    override fun onDataReceived(bacheca: Bacheca?) {

    }
    /**
     * Required by CallBackListenerAddSegnalazione; nothing is done with the report here.
     */
    override fun onDataReceived(segnalazione: Segnalazione?) {

    }
}
