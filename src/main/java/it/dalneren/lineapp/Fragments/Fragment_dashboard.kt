/*
 * Builds the user's home dashboard. The layout is inflated with its content hidden, a dashboard
 * request is posted over OkHttp once the view exists, and setUI fills the profile figures,
 * followed spots, three days of nearby weather, the latest activities and the linked school from
 * one Dashboard result. Each network call is an asynchronous POST built from QueryUrl with the
 * stored uid and token, and its result goes to a callback object that is given this fragment. The
 * fragment also listens for the spot picker, the report dialog and the activity list. doClick on a
 * spot must come before onDataReceived, because the spot id and report type it stores decide what
 * onDataReceived opens.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ImageSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Adapter.AttivitaAdapter
import it.dalneren.lineapp.Adapter.MeteoAdapterDash
import it.dalneren.lineapp.Interfacce.CallBackListenerAddSegnalazione
import it.dalneren.lineapp.Interfacce.CallBackListenerAttivita
import it.dalneren.lineapp.Interfacce.CallBackListenerDashboard
import it.dalneren.lineapp.Interfacce.CallbackListenerCercaSpot
import it.dalneren.lineapp.MainActivity
import it.dalneren.lineapp.Model.Attivita
import it.dalneren.lineapp.Model.Dashboard
import it.dalneren.lineapp.Model.MeteoVicino
import it.dalneren.lineapp.Model.ScuolaDash
import it.dalneren.lineapp.Model.Segnalazione
import it.dalneren.lineapp.Model.Spot
import it.dalneren.lineapp.R
import it.dalneren.lineapp.SplashScreenActivity
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.Apri
import it.dalneren.lineapp.UtilityClass.CircleTransform
import it.dalneren.lineapp.UtilityClass.DownloadImage
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.util.TimeZone

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Implements four callback interfaces, so the dialogs and adapters it creates are given this
 * instance and can call back into it.
 */
class Fragment_dashboard : Fragment(), CallBackListenerDashboard,CallbackListenerCercaSpot,
    CallBackListenerAddSegnalazione,CallBackListenerAttivita {
    /**
     * Host activity, set in onAttach. The cast there means the fragment can only be attached to an
     * AppCompatActivity, and every use of supportFragmentManager, window or Apri in this class
     * relies on that.
     */
    lateinit var context: AppCompatActivity
    /**
     * Full activity list from the last setUI. Only its first limiteAttivita entries are shown on
     * the dashboard itself.
     */
    lateinit var listaAttivita:List<Attivita>
    /**
     * 0 for a plain spot report and 1 for a school report. doClick(spot) writes it and
     * onDataReceived reads it.
     */
    var tipoSegnalzione=0
    /**
     * Id of the spot last picked in doClick(spot). onDataReceived reuses it to load that spot or
     * to open its school page.
     */
    var idSpot=""
    val limiteAttivita=3
    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context=context as AppCompatActivity
    }

    override fun onViewCreated(view:View,savedInstanceState:Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Loading starts only after the view exists, because getDash posts work that calls
        // requireView for the progress bar.
        getDash()

    }

    override fun onCreateView(
        inflater:LayoutInflater, container: ViewGroup?,
        savedInstanceState:Bundle?):
            View?
    {
        // Inflate the layout for this fragment
        val parentView = inflater.inflate(R.layout.fragment_dashboard, container, false)
        val scrollView = parentView.findViewById<ScrollView>(R.id.scroll_view_dash)
        // The scroll view stays invisible until setUI has filled it, so half-built content is not
        // shown while the request runs. setUI makes it visible when it hides the progress bar.
        scrollView.visibility = View.INVISIBLE
        parentView.findViewById<TextView>(R.id.textview_card_attivita_btn_mostratutte).setOnClickListener {
            // Opens the full activity list and passes this fragment to it.
            commitFragment(Fragment_dashboard_more(this))
        }
        parentView.findViewById<ImageButton>(R.id.dashboard_percentuale_close).setOnClickListener {
            val dash_percentuale = parentView.findViewById<RelativeLayout>(R.id.dashboard_complete)
            dash_percentuale.visibility=View.GONE
            // Clears the shared SplashScreenActivity flag, so later setUI passes, such as a reload
            // through aggiornaSpotSeguiti, keep the completion banner hidden.
            SplashScreenActivity.mostraPercentuale= false
            // Uses the same light status-bar colour that setUI applies when setup is under 100 and
            // the banner has been dismissed.
            setBarra(R.color.colorPrimaryLight)
        }
        return parentView
    }
    /**
     * Sets the activity's status bar from a colour resource id. The flag is added first because
     * the platform only paints statusBarColor when the window draws the system bar backgrounds.
     */
    private fun setBarra(colore:Int) {
        val window: Window =context.window

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        // finally change the color
        window.statusBarColor = ContextCompat.getColor(context,colore)

    }

    /**
     * Collects the three forecast cells in display order: today, then the next two days. Index i
     * of this list therefore matches index i of the weather list in mostraMeteoVicino. It uses
     * requireView, so it can only run while the view exists.
     */
    private fun setCelleGiorni():MutableList<Cella>{
        val celle= mutableListOf<Cella>()
        celle.add(
            Cella(requireView().findViewById(R.id.table_view_condizioni_giorni_oggi),
            requireView().findViewById(R.id.textview_condizioni_mare_oggi),
            requireView().findViewById(R.id.arrow_condizioni_mare_oggi),
            requireView().findViewById(R.id.textview_condizioni_periodo_oggi),
            requireView().findViewById(R.id.textview_condizioni_vento_oggi),
            requireView().findViewById(R.id.arrow_condizioni_vento_oggi)))

        celle.add(
            Cella(
        requireView().findViewById(R.id.table_view_condizioni_giorni_giorno1),
        requireView().findViewById(R.id.textview_condizioni_mare_giorno1),
        requireView().findViewById(R.id.arrow_condizioni_mare_giorno1),
        requireView().findViewById(R.id.textview_condizioni_periodo_giorno1),
        requireView().findViewById(R.id.textview_condizioni_vento_giorno1),
        requireView().findViewById(R.id.arrow_condizioni_vento_giorno1)))

        celle.add(
            Cella(
        requireView().findViewById(R.id.table_view_condizioni_giorni_giorno2),
        requireView().findViewById(R.id.textview_condizioni_mare_giorno2),
        requireView().findViewById(R.id.arrow_condizioni_mare_giorno2),
        requireView().findViewById(R.id.textview_condizioni_periodo_giorno2),
        requireView().findViewById(R.id.textview_condizioni_vento_giorno2),
        requireView().findViewById(R.id.arrow_condizioni_vento_giorno2) ))
        return celle
    }
        /**
         * Writes each MeteoVicino into the cell with the same index. An empty list leaves the
         * cells untouched because 0..-1 is an empty range. The list can hold no more than the
         * three cells built by setCelleGiorni.
         */
        private fun mostraMeteoVicino(meteo:List<MeteoVicino>) {
        val celle=setCelleGiorni()
            for (i in 0..meteo.size-1){
                celle[i].giorno.text=meteo[i].giorno
                celle[i].mare.text=meteo[i].altezza_onda
                celle[i].dir_mare.setImageResource(R.drawable.meteo_arrow_condizioni)
                // radians to degrees
                celle[i].dir_mare.rotation=(meteo[i].direzione_onda*57.2958f)
                // For example, a period of "8" is shown as "8 sec".
                celle[i].periodo.text=meteo[i].periodo+ " sec"
                celle[i].vento.text=meteo[i].velocita_vento
                celle[i].dir_vento.setImageResource(R.drawable.meteo_arrow_condizioni)
                // The wind arrow uses the same radian-to-degree factor as the wave arrow.
                celle[i].dir_vento.rotation=(meteo[i].direzione_vento*57.2958f)

            }


    }

    /**
     * Requests the dashboard for the current user, the device time zone and MainActivity.location.
     * The progress bar is shown through a post to the main looper. The response is left to
     * GetDashCallback, which receives this fragment and the same main-thread handler.
     */
    private fun getDash() {
        val timeZone = TimeZone.getDefault()
        // The offset in force now is in milliseconds and integer division truncates toward zero, so
        // this is whole hours with daylight saving. For example, 19800000 ms (UTC+5:30) becomes 5, and
        // -12600000 ms (UTC-3:30) becomes -3.
        val fuso_orario = timeZone.getOffset(System.currentTimeMillis()) / (60 * 60 * 1000)
        val urlRequest= QueryUrl(TipoUrl.GETDASHBOARD)
        urlRequest.addParam("uid", AppPreferences.uid)
        urlRequest.addParam("token", AppPreferences.token)
        urlRequest.addParam("location",MainActivity.location,false)
        urlRequest.addParam("fuso_orario",fuso_orario.toString())
        Log.d("DASH",urlRequest.urlCompleto)
        // A Handler on the main looper lets view changes be queued from here, and through the
        // callback from OkHttp's background thread.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(Runnable {  if (  requireView().findViewById<ProgressBar>(R.id.progress_bar_dash)!=null){
            val progressBar = requireView().findViewById<ProgressBar>(R.id.progress_bar_dash)
            progressBar.visibility = View.VISIBLE
        }
        })


        val url = urlRequest.urlCompleto
        val json = urlRequest.body
        val client = OkHttpClient()
        // No media type is given, so the body is sent without a Content-Type of its own.
        val body = json.toRequestBody(null)
        val request = Request.Builder()
            .method("POST", body)
            .url(url)
            .build()

        // enqueue returns at once and the request runs on OkHttp's dispatcher thread. Nothing
        // after this call can rely on the dashboard having arrived.
        client.newCall(request).enqueue(GetDashCallback(this@Fragment_dashboard, mainHandler))
    }

    /**
     * Fills the whole dashboard from one Dashboard result. When ricarica is true, the avatar,
     * coach flag and external token from the server are first stored in AppPreferences. When it is
     * false, the avatar view is cleared and the coach flag is read from the stored preferences. In
     * both cases the local flag becomes 1 only for the string "1", and it is passed to the
     * avatar's CircleTransform.
     */
    fun setUI(dati: Dashboard, ricarica: Boolean) {
        var flag_coach=0
        if (ricarica) {
            AppPreferences.avatar = dati.profilo.foto_profilo
            AppPreferences.flag_coach=dati.profilo.flag_coach
            AppPreferences.external_token=dati.external_token
            if (dati.profilo.flag_coach=="1"){
                flag_coach=1
            }

        } else {
            requireView().findViewById<ImageView>(R.id.image_view_dashboard_avatar).setImageResource(android.R.color.transparent);
            if (AppPreferences.flag_coach=="1"){
                flag_coach=1
            }


        }
        // The null checks test whether the layout holds these views before wiring them. The
        // followers count passes 2 to Apri.like and the following count passes 1, both with the
        // stored uid.
        if  (requireView().findViewById<TextView>(R.id.dashboard_numero_followers)!=null) {
            requireView().findViewById<TextView>(R.id.dashboard_numero_followers).setOnClickListener {
                Apri(context).like(2,AppPreferences.uid)
            }

            requireView().findViewById<TextView>(R.id.dashboard_numero_following).setOnClickListener {

                Apri(context).like(1,AppPreferences.uid)
            }
        }
        if (requireView().findViewById<AppCompatImageButton>(R.id.image_button_notifica_dash)!=null)
        {
            // The bell shows only when the profile flag is exactly "1". Any other value hides it.
            if (dati.profilo.flag_dashboard_campanella=="1"){
                requireView().findViewById<AppCompatImageButton>(R.id.image_button_notifica_dash).visibility=View.VISIBLE
            }else {
                requireView().findViewById<AppCompatImageButton>(R.id.image_button_notifica_dash).visibility=View.GONE
            }

            requireView().findViewById<AppCompatImageButton>(R.id.image_button_notifica_dash).setOnClickListener(
                NotificaClickListener(this)
            )
        }

        if (requireView().findViewById<ImageView>(R.id.image_view_dashboard_avatar) != null) {
            if (!AppPreferences.avatar.isNullOrBlank()) {
                Picasso.get().load(AppPreferences.avatar).transform((CircleTransform(flag_coach,10f))).into(requireView().findViewById<ImageView>(R.id.image_view_dashboard_avatar))
            }
            // There are three outcomes. If setup is under 100 and the banner is still wanted, the
            // percentage is shown (60 gives "60%") under the primary status-bar colour. If setup
            // is under 100 but the banner was dismissed, it is hidden with the light colour. If
            // setup is 100 or more, it is hidden with the primary colour.
            if (dati.profilo.setup<100){
                if (!SplashScreenActivity.mostraPercentuale){
                    requireView().findViewById<RelativeLayout>(R.id.dashboard_complete).visibility=View.GONE
                    setBarra(R.color.colorPrimaryLight)
                }else{
                    setBarra(R.color.colorPrimary)
                    requireView().findViewById<RelativeLayout>(R.id.dashboard_complete).visibility=View.VISIBLE
                    val percentuale = requireView().findViewById<TextView>(R.id.dashboard_percentuale)
                    percentuale.setText(dati.profilo.setup.toString() + "%")
                }
            }else{
                requireView().findViewById<RelativeLayout>(R.id.dashboard_complete).visibility=View.GONE
                setBarra(R.color.colorPrimary)
            }
            requireView().findViewById<TextView>(R.id.text_view_ciao_utente).setText(dati.profilo.nome + " !")
            requireView().findViewById<TextView>(R.id.dashboard_numero_surfreport).setText(dati.profilo.segnalazioni)
            requireView().findViewById<TextView>(R.id.dashboard_numero_followers).setText(dati.profilo.numero_followers)
            requireView().findViewById<TextView>(R.id.dashboard_numero_following).setText(dati.profilo.numero_following)
            // With no followed spots, a hint is built from two strings, each padded with two
            // spaces. The image span covers only the last character: a 20-character text padded to
            // 22 puts the icon at index 21, with one space before it.
            if (dati.spot.isEmpty()) {
                val mini_shaka = ImageSpan(context, R.drawable.mini_shaka_on, ImageSpan.ALIGN_BASELINE)
                val edit_spot=ImageSpan(context, R.drawable.dashboard_edit_spot_text, ImageSpan.ALIGN_BASELINE)
                val shaka_string= context.getString(R.string.noresults_spotseguiti_dash) + "  "
                val length_string1 = shaka_string.length
                val descrizione =SpannableString(shaka_string)
                descrizione.setSpan(mini_shaka, length_string1 - 1, length_string1, 0)
                val edit_string = context.getString(R.string.noresults_spotseguiti_dash_2)+"  "
                val length_string9 = edit_string.length
                val descrizione9 = SpannableString(edit_string)
                descrizione9.setSpan(edit_spot, length_string9 - 1, length_string9, 0)
                // The two spanned parts are joined with a space, and both images are kept.
                requireView().findViewById<TextView>(R.id.textview_noresults_followed_spots_dashboard).setText(TextUtils.concat(descrizione, " ",descrizione9))
                requireView().findViewById<TextView>(R.id.textview_noresults_followed_spots_dashboard).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.textview_noresults_followed_spots_dashboard).visibility = View.GONE
            }
            val listaSpot = dati.spot
            // The pager gets a new adapter on every setUI pass, so a reload replaces the followed
            // spots entirely.
            val adapter = MeteoAdapterDash(listaSpot, context)
            val viewPager = requireView().findViewById<ViewPager2>(R.id.view_pager_dashboard)
            viewPager.adapter=adapter
            adapter.notifyDataSetChanged()
            requireView().findViewById<ImageButton>(R.id.image_button_dashboard_edit).setOnClickListener {
                // The edit button and the report link open dialogs that receive this fragment. The
                // spot picker is also given 1.
                Fragment_dashboard_impostazioni(this).show(context.supportFragmentManager,"signature")
            }
            requireView().findViewById<TextView>(R.id.text_view_dashboard_sur_report).setOnClickListener {
                Fragment_cerca_spot(this,1).show(context.supportFragmentManager,"signature")
            }
            requireView().findViewById<LinearLayout>(R.id.dashboard_btn_mappa_sinottica).setOnClickListener {
                // The stored external token is appended to the synoptic link as an exttoken
                // parameter. That token is refreshed only when ricarica is true.
                Apri(context).web("SYNOPTIC",dati.generale.synoptic+"&exttoken="+AppPreferences.external_token)
            }
            // The banner image is loaded from banner_img, and tapping it opens the separate banner
            // link.
            DownloadImage(requireView().findViewById(R.id.image_view_dashboard_ads),null).execute(dati.generale.banner_img)
            requireView().findViewById<ImageView>(R.id.image_view_dashboard_ads).setOnClickListener { Apri(context).web("SPONSOR",dati.generale.banner)}
            mostraMeteoVicino(dati.meteo_vicino)
            listaAttivita=dati.attivita
            // For example, 5 activities leave limite at 3 and show entries 0 to 2. With 2
            // activities, limite becomes 2, so subList stays within range.
            var limite=limiteAttivita
            if (dati.attivita!=null){
                if (dati.attivita.size < limiteAttivita) {
                    limite = dati.attivita.size
                }
                mostraAttivita(listaAttivita.subList(0, limite))

            }



            // The school card shows only when a school id is already stored and not empty.
            // getScuola then overwrites that id and logo with the values from this result.
            if (AppPreferences.id_scuola!="") {
                getScuola(dati.scuola)

            }else{
                requireView().findViewById<ConstraintLayout>(R.id.dashboard_card_scuola_associata).visibility=View.GONE

            }
        }
        // Hides the progress bar and reveals the scroll view that onCreateView hid. This runs even
        // when the avatar block above is skipped.
        if (requireView().findViewById<ProgressBar>(R.id.progress_bar_dash)!=null){ val progressBar = requireView().findViewById<ProgressBar>(R.id.progress_bar_dash)
            progressBar.visibility = View.GONE
            requireView().findViewById<ScrollView>(R.id.scroll_view_dash).visibility = View.VISIBLE
        }


    }
    /**
     * Shows the given activities in a vertical list with dividers. The adapter is given this
     * fragment, which implements CallBackListenerAttivita.
     */
    fun mostraAttivita(listaAttivita:List<Attivita>){
        val adapter = AttivitaAdapter(listaAttivita, this@Fragment_dashboard)
        requireView().findViewById<RecyclerView>(R.id.recycler_view_dashboard_attivita).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recycler_view_dashboard_attivita).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recycler_view_dashboard_attivita).addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))



    }

    /**
     * Fills the associated school card. The name gets a trailing icon chosen from the two flags:
     * federation alone uses the star, adaptive alone uses the adaptive icon, and both use the
     * combined icon. When both flags are "0", the plain name is shown. It also stores the school
     * id and logo in AppPreferences and makes the card open the school page.
     */
    fun getScuola(scuola: ScuolaDash) {
        if (!scuola.logo_scuola.isNullOrBlank()) {
            Picasso.get().load(scuola.logo_scuola).transform(CircleTransform(2,10f)).into(
                requireView().findViewById<ImageView>(
                    R.id.card_scuola_associata_avatar
                )
            )

        }
       var stelline:ImageSpan?=null
        var ssb:SpannableString?=null
        if (scuola.flag_federazione =="0" && scuola.flag_adaptive=="0") {
            requireView().findViewById<TextView>(R.id.text_view_nome_scuola_associata).setText(scuola.nome_scuola)
        }else{
            if (scuola.flag_federazione=="1" && scuola.flag_adaptive=="0") {
                stelline = ImageSpan(context, R.drawable.star, ImageSpan.ALIGN_BASELINE)
            }
            if (scuola.flag_federazione=="0" && scuola.flag_adaptive=="1") {
                stelline = ImageSpan(context, R.drawable.adaptive_icon, ImageSpan.ALIGN_BASELINE)
            }
            if (scuola.flag_federazione=="1" && scuola.flag_adaptive=="1") {
                stelline = ImageSpan(context, R.drawable.federazione_adaptive, ImageSpan.ALIGN_BASELINE)
            }

            // The span covers the added trailing space. A 10-character name gives a length of 11,
            // and the icon replaces index 10.
            val length_string1 = ((scuola.nome_scuola) + " ").length
            ssb = SpannableString(( (scuola.nome_scuola)  + " "))
            ssb.setSpan(stelline, length_string1-1, length_string1, 0)
            requireView().findViewById<TextView>(R.id.text_view_nome_scuola_associata).setText(ssb)
        }

        // Region and subregion are joined by a space, and the follower count gets a " followers"
        // suffix.
        requireView().findViewById<TextView>(R.id.textview_location_scuola_associata).setText(scuola.region+" "+scuola.subregion)
        requireView().findViewById<TextView>(R.id.text_view_followers_scuola_associata).setText(scuola.followers+" followers")
        AppPreferences.id_scuola=scuola.id_scuola
        AppPreferences.logo_scuola=scuola.logo_scuola

        requireView().findViewById<ConstraintLayout>(R.id.dashboard_card_scuola_associata).setOnClickListener {
            Apri(context).scuola(scuola.id_scuola)
        }


    }

    /**
     * Reloads the whole dashboard, not only the spot list, so every card is refilled by the next
     * setUI.
     */
    override fun aggiornaSpotSeguiti() {
        getDash()
    }

    /**
     * idSpot and tipoSegnalzione are kept because onDataReceived reads them once the report dialog
     * answers. A spot with flag_scuola "0" passes its id as the first argument. Any other value
     * passes it as the second argument and marks the report as a school one.
     */
    override fun doClick(spot: Spot) {
        idSpot=spot.id
        var fragment:DialogFragment
        // Only the exact string "0" counts as a plain spot. The third argument stays null in both
        // branches.
        if (spot.flag_scuola=="0"){
            fragment= Fragment_aggiungi_segnalazione(idSpot, null,null,this@Fragment_dashboard)
            tipoSegnalzione=0
        }else{
            fragment=Fragment_aggiungi_segnalazione(null,idSpot,null,this@Fragment_dashboard)
            tipoSegnalzione=1

        }

        // The dialog is shown on the activity's fragment manager rather than this fragment's child
        // manager.
        fragment.show(context.supportFragmentManager,"signature")
    }

    /**
     * Posts a spot query for the given id with the stored credentials and hands the result to
     * CaricaSpotCallback together with this fragment.
     */
    private fun caricaSpot(id_spot:String) {
        val urlRequest= QueryUrl(TipoUrl.QUERYSPOT)
        urlRequest.addParam("uid", AppPreferences.uid)
        urlRequest.addParam("token", AppPreferences.token)
        urlRequest.addParam("id_spot",id_spot,false,true)
        val url = urlRequest.urlCompleto
        val json = urlRequest.body
        val client = OkHttpClient()
        val body = json.toRequestBody(null)
        val request = Request.Builder()
            .method("POST", body)
            .url(url)
            .build()
        client.newCall(request).enqueue(CaricaSpotCallback(this))


    }

    /**
     * Follows up a sent report using the fields set in doClick(spot). A plain spot report reloads
     * that spot through caricaSpot. A school report sets MainActivity.presetScuola to "meteo" and
     * then opens the school detail page.
     */
    override fun onDataReceived(segnalazione: Segnalazione?) {
        if (tipoSegnalzione==0) {
            caricaSpot(idSpot)
        }else{
            val fragment = fragment_dettaglio_scuola(idSpot)
            val mFragmentManager = context.supportFragmentManager
            MainActivity.presetScuola="meteo"
            val mFragmentTransaction = mFragmentManager.beginTransaction()
            mFragmentTransaction.setCustomAnimations(
                R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit
            )
            // Uses the same slide animations and back-stack step as commitFragment.
            mFragmentTransaction.replace(R.id.frame_layout_main, fragment ).addToBackStack(null).commit()
        }

    }

    /**
     * First records the activity's communication id on the server, then opens what the activity
     * type points to. Types 4 and 5 load comments for a report or forecast, 6 and 7 open a profile
     * from the link, 3 loads a post, 2 opens a school and 1 opens a spot. Any other type only
     * sends the preference.
     */
    override fun doClick(attivita: Attivita) {
        setPreferenza(attivita.id_comunicazione)
        when(attivita.tipo){
            "5","4"->{getSegnalazione(attivita.id,attivita.tipo)}
            "7","6"->{
                commitFragment(Fragment_profilo_info( "",attivita.link, ))
            }
            "3"->{getPost(attivita.id)}
            "2"->{  MainActivity.presetScuola="scuola"
                commitFragment(fragment_dettaglio_scuola(attivita.id))}
            "1"->{ Fragment_spot.presetDettaglioSpot="generale"
                commitFragment(Fragment_dettaglio_spot(attivita.id))}

        }
    }

    /**
     * Posts for the post's comments with the stored credentials and leaves the result to
     * GetPostCallback together with this fragment.
     */
    private fun getPost(id_post:String) {
        val urlRequest= QueryUrl(TipoUrl.GETCOMMENTIPOSTBACHECASPOT)
        urlRequest.addParam("id_post",id_post)
        urlRequest.addParam("uid", AppPreferences.uid)
        urlRequest.addParam("token", AppPreferences.token)
        val client = OkHttpClient()
        val body = urlRequest.body.toRequestBody(null)
        val request = Request.Builder()
            .method("POST", body)
            .url(urlRequest.urlCompleto)
            .build()
        client.newCall(request).enqueue(
            GetPostCallback(
                this
            )
        )


    }

    private fun getSegnalazione(id_segnalazione: String,tipo: String) {
        val urlRequest= QueryUrl(if (tipo=="4") TipoUrl.GETCOMMENTISEGNALAZIONE else TipoUrl.GETCOMMENTIPREVISIONE)
        // Type "4" asks the report route with id_segnalazione, and any other type asks the
        // forecast route with id_previsione.
        if (tipo=="4"){
            urlRequest.addParam("id_segnalazione",id_segnalazione)
        }else{
            urlRequest.addParam("id_previsione",id_segnalazione)
        }
        urlRequest.addParam("uid", AppPreferences.uid)
        urlRequest.addParam("token", AppPreferences.token)
        val client = OkHttpClient()
        val body = urlRequest.body.toRequestBody(null)
        val request = Request.Builder()
            .method("POST", body)
            .url(urlRequest.urlCompleto)
            .build()
        // The callback also receives the type, so the answer from either route can be told apart.
        client.newCall(request).enqueue(GetSegnalazioneCallback(this,tipo))


    }
    /**
     * Replaces the main frame with the given fragment, using slide animations for enter, exit and
     * their back-stack reverses. Because the transaction is added to the back stack, Back returns
     * to this dashboard.
     */
    fun commitFragment(fragment:Fragment){
        val fragmentManager = context.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(
            R.anim.fragment_slide_left_enter,
            R.anim.fragment_slide_left_exit,
            R.anim.fragment_slide_right_enter,
            R.anim.fragment_slide_right_exit
        )
        fragmentTransaction.replace(R.id.frame_layout_main, fragment )
            .addToBackStack(null).commit()
    }
    /**
     * Sends the communication id with the stored credentials. The request is not awaited, so
     * navigation in doClick(attivita) goes on at once, and SetPreferenzaCallback receives the
     * result.
     */
    fun setPreferenza(idComunicazione:String){
        val urlRequest= QueryUrl(TipoUrl.SETPREFERENZEDASHBOARDCOMUNICAZIONE)
        urlRequest.addParam("uid", AppPreferences.uid)
        urlRequest.addParam("token", AppPreferences.token)
        urlRequest.addParam("id_comunicazione",idComunicazione)
        val client = OkHttpClient()
        val body = urlRequest.body.toRequestBody(null)
        val request = Request.Builder()
            .method("POST", body)
            .url(urlRequest.urlCompleto)
            .build()
        client.newCall(request).enqueue(SetPreferenzaCallback(this))
    }




}
