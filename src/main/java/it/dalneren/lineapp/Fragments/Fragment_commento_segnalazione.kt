/*
 * Shows one surf report with its comment thread and lets the user like the report and add, edit or
 * delete comments, optionally publishing as a school. onCreateView fills the header from
 * segnalazioneCorrente and the list from commenti, then wires the buttons. Each write posts a form
 * with OkHttp, and once a response arrives caricaCommenti refetches the thread, replaces commenti,
 * segnalazioneCorrente and the adapter, and refreshes likes and counters. The field operazione
 * picks insert or edit for the send button, and commentoCorrente, set by apriPopUp, is the comment
 * that edit and delete act on. Network callbacks run off the main thread, so view work is posted
 * back to it.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Adapter.CommentoAdapter
import it.dalneren.lineapp.Interfacce.CallBackListenerAdd
import it.dalneren.lineapp.Interfacce.CallBackListenerAddSegnalazione
import it.dalneren.lineapp.Interfacce.CallBackListenerSelezioneTipoPubblicazione
import it.dalneren.lineapp.Interfacce.CommentoClickListener
import it.dalneren.lineapp.Model.Commenti
import it.dalneren.lineapp.Model.Commento
import it.dalneren.lineapp.Model.Segnalazione
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.Apri
import it.dalneren.lineapp.UtilityClass.CircleTransform
import it.dalneren.lineapp.UtilityClass.CustomDialog
import it.dalneren.lineapp.UtilityClass.DownloadImage
import it.dalneren.lineapp.UtilityClass.PubblicaCome
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TempoPubblicazione
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.IOException
import java.util.TimeZone

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * commenti carries the thread and, in segnalazione[0], the report as the server returned it, while
 * segnalazioneCorrente drives the header. callBack may be null. When set, it receives the report
 * when the user goes back and whenever the gallery reports a change. The class is its own listener
 * for the adapter's popup, the publish-as dialog and both onDataReceived overloads.
 */
class Fragment_commento_segnalazione(var commenti:Commenti, var segnalazioneCorrente:Segnalazione, private var callBack: CallBackListenerAddSegnalazione?):DialogFragment(),CommentoClickListener,CallBackListenerAdd,CallBackListenerSelezioneTipoPubblicazione,CallBackListenerAddSegnalazione {

    /**
     * Set in onAttach and used for the window, string resources, the fragment manager and
     * runOnUiThread, so it must not be read before the fragment is attached.
     */
    lateinit var context: AppCompatActivity

    lateinit var adapter:CommentoAdapter

    /**
     * Holds either "inserimento" or "modifica". Only the edit action in apriPopUp sets "modifica",
     * and both the send and the cancel button put it back to "inserimento".
     */
    var operazione:String = "inserimento"
    /**
     * Assigned only in apriPopUp. cancellaCommento and modificaCommento read it, so calling either
     * before a popup was opened throws UninitializedPropertyAccessException.
     */
    lateinit var commentoCorrente:Commento
    /**
     * "0" is sent when the comment is published as the user. doClikc replaces it with a school id.
     * Nothing resets it after a send, so later comments keep the last choice.
     */
    var pubblicaComeIdScuola:String = "0"
    /**
     * Created in onCreateView with this fragment as its listener. A tap on the user's avatar opens
     * it, and doClikc closes it after a choice.
     */
    lateinit var dialog: CustomDialog

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host is not an AppCompatActivity.
        this.context = context as AppCompatActivity
    }

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Built first because the avatar click listener below opens it.
        dialog = CustomDialog(context,this)

        // This changes the host activity's window, not the dialog's own, and nothing in this class
        // restores the colour afterwards.
        val window = context.window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(context, R.color.colorPrimaryLight)

        var rootView = inflater.inflate(R.layout.fragment_commento_segnalazione,container,false)

        // asReversed gives a reversed view of the received list, so [a, b, c] is shown as c, b, a.
        // A null list falls back to an empty adapter so the RecyclerView still gets one.
        commenti.commenti?.let {
            commenti.commenti = it.asReversed()
            adapter = CommentoAdapter(commenti.commenti,this,false)
        }?: run {
            adapter = CommentoAdapter(ArrayList(),this,false)
        }


        // The report author's avatar takes its CircleTransform first argument from the logged-in
        // user's flag_coach, the same as the user's own avatar below: 1 when flag_coach is "1",
        // otherwise 0.
        Picasso.get().load(segnalazioneCorrente.immagine_utente).transform(CircleTransform((if (AppPreferences.flag_coach=="1") 1 else 0),10f)).into(rootView.findViewById<ImageView>(R.id.image_view_avatar_segnalazione))
        // When no avatar is stored, the image the layout defines stays in place.
        if(!AppPreferences.avatar.isNullOrEmpty()){
            Picasso.get().load(AppPreferences.avatar).transform(CircleTransform((if (AppPreferences.flag_coach=="1") 1 else 0),10f)).into(rootView.findViewById<ImageView>(R.id.image_view_immagine_utente_commento_segnalazione))
        }

        // Without a school there is nothing to publish as, so the button is hidden and the avatar
        // tap below does nothing.
        if(AppPreferences.id_scuola=="") rootView.findViewById<ImageButton>(R.id.image_btn_pubblica_come).visibility = View.GONE

        rootView.findViewById<ImageView>(R.id.image_view_immagine_utente_commento_segnalazione).setOnClickListener {
            if(AppPreferences.id_scuola!="") dialog.openDialog()

        }

        rootView.findViewById<TextView>(R.id.text_view_utente_segnalazione).text = segnalazioneCorrente.nome_utente
        rootView.findViewById<TextView>(R.id.text_view_livello_surf_segnalazione).text = "Surf Lv ${segnalazioneCorrente.livello_surf}"
        // Only 0, 1 and 2 pick a medal. Any other value leaves the layout's image.
        when(segnalazioneCorrente.tipo_ambassador){
            0 -> rootView.findViewById<ImageView>(R.id.image_view_medaglia_commento_commento_segnalazione).setImageResource(R.drawable.bronze)
            1 -> rootView.findViewById<ImageView>(R.id.image_view_medaglia_commento_commento_segnalazione).setImageResource(R.drawable.silver)
            2 -> rootView.findViewById<ImageView>(R.id.image_view_medaglia_commento_commento_segnalazione).setImageResource(R.drawable.gold)
        }
        // calcola returns a unit code and an amount. For tipo "h" with tempo 3, the text becomes
        // "3 " followed by the _hours string. "a" shows the now string with no number, and an
        // unlisted code leaves the text unchanged.
        val tempoPubblicazione = TempoPubblicazione.calcola(segnalazioneCorrente.datatempo)
        when(tempoPubblicazione.tipo){
            "w" -> rootView.findViewById<TextView>(R.id.text_view_tempo_commento_segnalazione).text = "${tempoPubblicazione.tempo.toString()} ${context.getString(R.string._w)}"
            "m" -> rootView.findViewById<TextView>(R.id.text_view_tempo_commento_segnalazione).text = "${tempoPubblicazione.tempo.toString()} ${context.getString(R.string._minutes)}"
            "h" -> rootView.findViewById<TextView>(R.id.text_view_tempo_commento_segnalazione).text = "${tempoPubblicazione.tempo.toString()} ${context.getString(R.string._hours)}"
            "d" -> rootView.findViewById<TextView>(R.id.text_view_tempo_commento_segnalazione).text = "${tempoPubblicazione.tempo.toString()} ${context.getString(R.string._days)}"
            "a" -> rootView.findViewById<TextView>(R.id.text_view_tempo_commento_segnalazione).text = context.getString(R.string.now)
        }

        rootView.findViewById<TextView>(R.id.text_view_testo_commento_segnalazione).text =segnalazioneCorrente.testo

        // Codes "1" to "4" map to string resources. Any other value, including null, leaves the
        // layout text as it is.
        when(segnalazioneCorrente.altezza_onda)
        {
            "1" -> rootView.findViewById<TextView>(R.id.text_view_altezza_onda_commento_segnalazione).text = context.getString(R.string.knee)
            "2" -> rootView.findViewById<TextView>(R.id.text_view_altezza_onda_commento_segnalazione).text = context.getString(R.string.chest)
            "3" -> rootView.findViewById<TextView>(R.id.text_view_altezza_onda_commento_segnalazione).text = context.getString(R.string.head)
            "4" -> rootView.findViewById<TextView>(R.id.text_view_altezza_onda_commento_segnalazione).text = context.getString(R.string.overhead)
        }

        // Codes "1" to "3" map to crowd levels. Other values leave the layout text.
        when(segnalazioneCorrente.affollamento)
        {
            "1" -> rootView.findViewById<TextView>(R.id.text_view_affollamento_commento_segnalazione).text = context.getString(R.string.low)
            "2" -> rootView.findViewById<TextView>(R.id.text_view_affollamento_commento_segnalazione).text = context.getString(R.string.medium)
            "3" -> rootView.findViewById<TextView>(R.id.text_view_affollamento_commento_segnalazione).text = context.getString(R.string.high)
        }

        // Only a null value shows "-". A non-null code outside "1" to "3" leaves the layout text.
        if(segnalazioneCorrente.qty_vento != null ){
            when(segnalazioneCorrente.qty_vento){
                "1" -> rootView.findViewById<TextView>(R.id.text_view_intensita_vento_commento_segnalazione).text = context.getString(R.string.light_calm)
                "2" -> rootView.findViewById<TextView>(R.id.text_view_intensita_vento_commento_segnalazione).text = context.getString(R.string.moderate)
                "3" -> rootView.findViewById<TextView>(R.id.text_view_intensita_vento_commento_segnalazione).text = context.getString(R.string.strong)
            }
        }else{
            rootView.findViewById<TextView>(R.id.text_view_intensita_vento_commento_segnalazione).text = "-"
        }

        // The else branch gives "-" for null and for any unlisted code alike.
        when(segnalazioneCorrente.tipo_vento)
        {
            "1" -> rootView.findViewById<TextView>(R.id.text_view_tipo_vento_commento_segnalazione).text = "Onshore"
            "2" -> rootView.findViewById<TextView>(R.id.text_view_tipo_vento_commento_segnalazione).text = "Offshore"
            "3" -> rootView.findViewById<TextView>(R.id.text_view_tipo_vento_commento_segnalazione).text = "Side"
            else -> rootView.findViewById<TextView>(R.id.text_view_tipo_vento_commento_segnalazione).text = "-"

        }


        // Codes "1" to "5" choose one of five icons. Other values keep the layout's image.
        when(segnalazioneCorrente.quality_onda){
            "1" -> rootView.findViewById<ImageView>(R.id.image_view_sufabilita_commento_segnalazione).setImageResource(R.drawable.smile1_icon)
            "2" -> rootView.findViewById<ImageView>(R.id.image_view_sufabilita_commento_segnalazione).setImageResource(R.drawable.smile2_icon)
            "3" -> rootView.findViewById<ImageView>(R.id.image_view_sufabilita_commento_segnalazione).setImageResource(R.drawable.smile3_icon)
            "4" -> rootView.findViewById<ImageView>(R.id.image_view_sufabilita_commento_segnalazione).setImageResource(R.drawable.smile4_icon)
            "5" -> rootView.findViewById<ImageView>(R.id.image_view_sufabilita_commento_segnalazione).setImageResource(R.drawable.smile5_icon)
        }

        // The same like icon and counters are refreshed later by both onDataReceived overloads.
        if(segnalazioneCorrente.flag_like_utente == 1){
            rootView.findViewById<ImageButton>(R.id.image_view_like_commento_commento_segnalazione).setImageResource(R.drawable.shaka_post_sel)
        }else{
            rootView.findViewById<ImageButton>(R.id.image_view_like_commento_commento_segnalazione).setImageResource(R.drawable.shaka_post)
        }

        rootView.findViewById<TextView>(R.id.text_view_numero_commenti_commento_segnalazione).text = segnalazioneCorrente.numero_commenti.toString()
        rootView.findViewById<TextView>(R.id.text_view_numero_like_commento_segnalazione).text = segnalazioneCorrente.count_like.toString()

        rootView.findViewById<RecyclerView>(R.id.recycler_view_commenti_segnalazione).setHasFixedSize(true)
        rootView.findViewById<RecyclerView>(R.id.recycler_view_commenti_segnalazione).suppressLayout(true)

        rootView.findViewById<RecyclerView>(R.id.recycler_view_commenti_segnalazione).layoutManager = LinearLayoutManager(context)
        rootView.findViewById<RecyclerView>(R.id.recycler_view_commenti_segnalazione).adapter = adapter

        // With no video, the photo is shown and the play icon hidden. With a video, its thumbnail
        // is shown and the play icon stays.
        var urlFoto = ""
        if(segnalazioneCorrente.video.isEmpty()){
            urlFoto = segnalazioneCorrente.foto
            rootView.findViewById<ImageView>(R.id.image_view_icona_play_commento_segnalazione).visibility = View.GONE
        }else{
            urlFoto = segnalazioneCorrente.thumb_video
        }
        // An empty URL collapses the image to zero height instead of leaving an empty box.
        // DownloadImage gets the image and the same progress bar that comment loading uses.
        if(urlFoto.length>0){
            DownloadImage(rootView.findViewById<ImageView>(R.id.image_view_immagine_commento_segnalazione),rootView.findViewById<ProgressBar>(R.id.progress_bar_commento_segnalazione)).execute(urlFoto)
        }else{
            rootView.findViewById<ImageView>(R.id.image_view_immagine_commento_segnalazione).layoutParams.height = 0
        }

        rootView.findViewById<TextView>(R.id.text_view_data_ora_commento_segnalazione).text = segnalazioneCorrente.datatempo_ampm

        // The gallery gets this fragment as its report listener, which is how
        // onDataReceived(Segnalazione?) is reached.
        rootView.findViewById<ImageView>(R.id.image_view_immagine_commento_segnalazione).setOnClickListener {
            val dialog = Fragment_dettaglio_spot_mostra_immagine_gallery(null,segnalazioneCorrente,null,this,segnalazioneCorrente.video)
            dialog.show(context.supportFragmentManager, "signature")
        }

        // The caller gets segnalazioneCorrente before the pop. Because caricaCommenti replaces
        // that field after each reload, the caller sees the latest like and comment counts.
        rootView.findViewById<ImageButton>(R.id.image_view_back_commenti_segnalazioni).setOnClickListener {
            callBack?.let {
                it.onDataReceived(segnalazioneCorrente)
            }
            this.context.supportFragmentManager.popBackStack()
        }

        rootView.findViewById<ImageButton>(R.id.image_view_like_commento_commento_segnalazione).setOnClickListener {
            // The toggle direction comes from commenti.segnalazione[0], not from
            // segnalazioneCorrente, so that list needs at least one item when the button is
            // tapped.
            impostaLike(commenti.segnalazione[0],rootView)
        }

        rootView.findViewById<TextView>(R.id.text_view_numero_like_commento_segnalazione).setOnClickListener {
            // Tapping the like count opens the like list for this report through Apri, passing the
            // report id.
            Apri(context).like(5,segnalazioneCorrente.id_segnalazione)
        }

        rootView.findViewById<EditText>(R.id.edit_text_testo_commento_segnalazione).clearFocus()
        rootView.findViewById<EditText>(R.id.edit_text_testo_commento_segnalazione).onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            // mostra i pulsanti invia/annulla quando si inizia a scrivere
            if(hasFocus){
                rootView.findViewById<ImageButton>(R.id.button_invia_commento_segnalazione).visibility = View.VISIBLE
                rootView.findViewById<ImageButton>(R.id.button_annulla_commento_segnalazione).visibility = View.VISIBLE
            }
        }

        // Cancelling also abandons an edit started from the popup, by resetting operazione. The
        // button itself supplies the window token for hiding the keyboard.
        rootView.findViewById<ImageButton>(R.id.button_annulla_commento_segnalazione).setOnClickListener {
            rootView.findViewById<EditText>(R.id.edit_text_testo_commento_segnalazione).clearFocus()
            rootView.findViewById<EditText>(R.id.edit_text_testo_commento_segnalazione).text.clear()
            rootView.findViewById<ImageButton>(R.id.button_invia_commento_segnalazione).visibility = View.GONE
            rootView.findViewById<ImageButton>(R.id.button_annulla_commento_segnalazione).visibility = View.GONE
            operazione = "inserimento"
            it.hideKeyboard()
        }

        // Both calls read the EditText text while building the request, before it is enqueued.
        // Resetting operazione right afterwards does not change a request that is already built.
        rootView.findViewById<ImageButton>(R.id.button_invia_commento_segnalazione).setOnClickListener {
            if(operazione == "inserimento"){
                inviaCommento(segnalazioneCorrente,rootView, pubblicaComeIdScuola)
            }else{
                modificaCommento(rootView,pubblicaComeIdScuola)
            }
            operazione = "inserimento"
        }

        return rootView
    }

    /**
     * Inside this extension, context and windowToken resolve to the receiving view's own members,
     * not to the fragment's context field. Flag 0 asks for no special hide behaviour.
     */
    private fun View.hideKeyboard() {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
    }


    /**
     * Shows the progress bar, posts the new comment, and on any response clears the input and
     * reloads the thread. On failure only the progress bar is hidden. After a reload,
     * caricaCommenti hides it.
     */
    private fun inviaCommento(segnalazione: Segnalazione, view: View,id_scuola:String){
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            view.findViewById<ProgressBar>(R.id.progress_bar_commento_segnalazione).visibility = View.VISIBLE
        }

        val currentTimeZone = TimeZone.getDefault()
        // The offset in force now is in milliseconds and includes daylight saving, and the integer
        // division truncates. For example, UTC+5:30 gives 19800000 / 3600000 = 5, and a UTC+1 zone
        // sends 2 in summer.
        val fusoOrarioOre = currentTimeZone.getOffset(System.currentTimeMillis()) / (60 * 60 * 1000)

        // QueryUrl collects the parameters. Its body becomes the POST body and urlCompleto the
        // target.
        val urlManager = QueryUrl(TipoUrl.SETCOMMENTOSEGNALAZIONE)
        urlManager.addParam("uid",AppPreferences.uid)
        urlManager.addParam("token",AppPreferences.token)
        // The report id is taken from the segnalazione argument, which the send button passes as
        // segnalazioneCorrente.
        urlManager.addParam("id_segnalazione",segnalazione.id_segnalazione,stringaVuota = false)
        urlManager.addParam("pubblicacome_id_scuola",id_scuola,stringaVuota = true)
        urlManager.addParam("fuso_orario",fusoOrarioOre.toString())
        urlManager.addParam("commento",view.findViewById<EditText>(R.id.edit_text_testo_commento_segnalazione).text.toString())

        val client = OkHttpClient()
        val body = urlManager.body.toRequestBody()
        val request = Request.Builder()
            .method("POST", body)
            .url(urlManager.urlCompleto)
            .build()
        // OkHttp runs these callbacks on a background thread, so every view change goes through
        // the main-looper handler.
        val risposta = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post {
                    view.findViewById<ProgressBar>(R.id.progress_bar_commento_segnalazione).visibility = View.GONE
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The response is closed without reading it, so a success and an error status take
                // the same path and both clear the input.
                response.close()
                handler.post {
                    val testo = view.findViewById<EditText>(R.id.edit_text_testo_commento_segnalazione)
                    testo.clearFocus()
                    testo.text.clear()
                    view.findViewById<ImageButton>(R.id.button_invia_commento_segnalazione).visibility = View.GONE
                    view.findViewById<ImageButton>(R.id.button_annulla_commento_segnalazione).visibility = View.GONE
                    view.hideKeyboard()
                    caricaCommenti()
                }
            }
        }
        client.newCall(request).enqueue(risposta)
    }




    /**
     * Sends the opposite of the current like state: flag_like_utente 1 sends "false", and any
     * other value sends "true". The icon and counts change only after the reload that follows, and
     * a network failure changes nothing on screen.
     */
    private fun impostaLike(segnalazione: Segnalazione,view: View){

        val flag_like = if(segnalazione.flag_like_utente == 1) "false" else "true"

        val urlManager = QueryUrl(TipoUrl.SETLIKESEGNALAZIONE)
        urlManager.addParam("uid",AppPreferences.uid)
        urlManager.addParam("token",AppPreferences.token)
        urlManager.addParam("id_segnalazione",segnalazione.id_segnalazione)
        urlManager.addParam("like",flag_like,stringaVuota = false)

        val client = OkHttpClient()
        val body = urlManager.body.toRequestBody()
        val request = Request.Builder()
            .method("POST", body)
            .url(urlManager.urlCompleto)
            .build()
        val risposta = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
                // view.post moves the reload onto the main thread, where caricaCommenti posts its
                // own UI work.
                view.post { caricaCommenti() }
            }
        }
        client.newCall(request).enqueue(risposta)
    }

    /**
     * Deletes commentoCorrente without asking for confirmation and then reloads the thread. The
     * report id comes from commenti.segnalazione[0], so that list must not be empty. A failure is
     * silent.
     */
    fun cancellaCommento(){
        val currentTimeZone = TimeZone.getDefault()
        val fusoOrarioOre = currentTimeZone.getOffset(System.currentTimeMillis()) / (60 * 60 * 1000)
        val urlManager = QueryUrl(TipoUrl.CANCELLACOMMENTOSEGNALAZIONE)
        urlManager.addParam("uid",AppPreferences.uid)
        urlManager.addParam("token",AppPreferences.token)
        urlManager.addParam("id_commento",commentoCorrente.id_comments,stringaVuota = false)
        urlManager.addParam("id_segnalazione",commenti.segnalazione[0].id_segnalazione)
        urlManager.addParam("fuso_orario",fusoOrarioOre.toString())
        val client = OkHttpClient()
        val body = urlManager.body.toRequestBody()
        val request = Request.Builder()
            .method("POST", body)
            .url(urlManager.urlCompleto)
            .build()
        val risposta = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
                // runOnUiThread is used because this callback runs on an OkHttp thread.
                context.runOnUiThread { caricaCommenti() }
            }
        }
        client.newCall(request).enqueue(risposta)
    }

    /**
     * Sends the edited text for commentoCorrente, with the current publish-as choice. Unlike
     * insertion, no report id is sent, and no progress bar is shown.
     */
    fun modificaCommento(view: View,id_scuola:String){
        val currentTimeZone = TimeZone.getDefault()
        val fusoOrarioOre = currentTimeZone.getOffset(System.currentTimeMillis()) / (60 * 60 * 1000)
        val urlManager = QueryUrl(TipoUrl.MODIFICACOMMENTOSEGNALAZIONE)
        urlManager.addParam("uid",AppPreferences.uid)
        urlManager.addParam("token",AppPreferences.token)
        urlManager.addParam("id_commento",commentoCorrente.id_comments,stringaVuota = false)
        urlManager.addParam("fuso_orario",fusoOrarioOre.toString())
        urlManager.addParam("commento",view.findViewById<EditText>(R.id.edit_text_testo_commento_segnalazione).text.toString())
        urlManager.addParam("pubblicacome_id_scuola",id_scuola,stringaVuota = true)
        val client = OkHttpClient()
        val body = urlManager.body.toRequestBody()
        val request = Request.Builder()
            .method("POST", body)
            .url(urlManager.urlCompleto)
            .build()
        val risposta = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
                context.runOnUiThread {
                    // requireView throws IllegalStateException once the view is destroyed, so a
                    // reply that arrives after the screen was left is ignored.
                    if (this@Fragment_commento_segnalazione.view == null) return@runOnUiThread
                    requireView().findViewById<EditText>(R.id.edit_text_testo_commento_segnalazione).text.clear()
                    requireView().findViewById<ImageButton>(R.id.button_invia_commento_segnalazione).visibility = View.GONE
                    requireView().findViewById<ImageButton>(R.id.button_annulla_commento_segnalazione).visibility = View.GONE
                    caricaCommenti()
                }
            }
        }
        client.newCall(request).enqueue(risposta)
    }



    /**
     * Called from the adapter with the tapped comment, which is stored before any action so that
     * delete and edit know their target.
     */
    override fun apriPopUp(commento: Commento) {
        commentoCorrente = commento
        val bottomDialog = BottomSheetDialog(context, R.style.CustomBottomSheetDialogTheme)
        // The layout is inflated without a parent because the bottom sheet becomes its container
        // through setContentView.
        val bottomSheetView = layoutInflater.inflate(R.layout.fragment_popup_azioni_commento, null)
        val cancella = bottomSheetView.findViewById<TextView>(R.id.text_view_cancella_commento)
        val modifica = bottomSheetView.findViewById<TextView>(R.id.text_view_modifica_commento)
        val annulla = bottomSheetView.findViewById<TextView>(R.id.text_view_annulla_commento)
        cancella.setOnClickListener {
            cancellaCommento()
            bottomDialog.dismiss()
        }
        // Edit mode only preloads the text and shows the buttons. The next tap on send goes to
        // modificaCommento, because operazione is now "modifica".
        modifica.setOnClickListener {
            operazione = "modifica"
            requireView().findViewById<ImageButton>(R.id.button_invia_commento_segnalazione).visibility = View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.button_annulla_commento_segnalazione).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.edit_text_testo_commento_segnalazione).setText(commentoCorrente.testo)
            bottomDialog.dismiss()
        }
        annulla.setOnClickListener {
            bottomDialog.dismiss()
        }
        bottomDialog.setContentView(bottomSheetView)
        bottomDialog.show()
    }

    /**
     * Refetches the report and its comments. On a successful, non-empty reply, it rebuilds the
     * list and refreshes the header counters. On failure or any other reply, only the progress bar
     * is hidden.
     */
    private fun caricaCommenti(){
        // the screen may have been left while the request that asks for the reload was on its way
        if (view == null) return
        val handler = Handler(Looper.getMainLooper())
        handler.post{
            requireView().findViewById<ProgressBar>(R.id.progress_bar_commento_segnalazione).visibility = View.VISIBLE
        }

        val currentTimeZone = TimeZone.getDefault()
        val fusoOrarioOre = currentTimeZone.getOffset(System.currentTimeMillis()) / (60 * 60 * 1000)
        val urlManager = QueryUrl(TipoUrl.GETCOMMENTISEGNALAZIONE)
        urlManager.addParam("uid",AppPreferences.uid)
        urlManager.addParam("token",AppPreferences.token)
        urlManager.addParam("id_segnalazione",segnalazioneCorrente.id_segnalazione)
        urlManager.addParam("fuso_orario",fusoOrarioOre.toString())

        val client = OkHttpClient()
        val body = urlManager.body.toRequestBody()
        val request = Request.Builder()
            .method("POST", body)
            .url(urlManager.urlCompleto)
            .build()
        val risposta = object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post {
                    if (view == null) return@post
                    requireView().findViewById<ProgressBar>(R.id.progress_bar_commento_segnalazione).visibility = View.GONE
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read here, on the background thread, because string() does blocking
                // I/O. Only the resulting text is handed to the main thread.
                val testoRisposta = response.body?.string()
                handler.post {
                    if (view == null) return@post
                    requireView().findViewById<ProgressBar>(R.id.progress_bar_commento_segnalazione).visibility = View.GONE
                    if(response.isSuccessful && !testoRisposta.isNullOrEmpty()){
                        commenti = Gson().fromJson(testoRisposta, Commenti::class.java)
                        // Reversed the same way as in onCreateView, so the order on screen stays
                        // the same after a reload.
                        commenti.commenti?.let { commenti.commenti = it.asReversed() }
                        // When the reply holds no report, the previous segnalazioneCorrente is
                        // kept.
                        if(commenti.segnalazione.isNotEmpty()) segnalazioneCorrente = commenti.segnalazione[0]
                        // A new adapter replaces the old one instead of updating it in place, and
                        // a null list becomes an empty one.
                        adapter = CommentoAdapter(commenti.commenti ?: ArrayList(),this@Fragment_commento_segnalazione,false)
                        requireView().findViewById<RecyclerView>(R.id.recycler_view_commenti_segnalazione).adapter = adapter
                        // Calls the Boolean overload to refresh the like icon and counters from
                        // the segnalazioneCorrente just assigned.
                        onDataReceived(true)
                    }
                }
            }
        }
        client.newCall(request).enqueue(risposta)

    }

    // aggiorna like e contatori con i dati della segnalazione corrente
    override fun onDataReceived(chiudi: Boolean) {
        // The chiudi argument is not read. requireView needs a live view, and caricaCommenti
        // checks for one before calling here.
        if(segnalazioneCorrente.flag_like_utente == 1){
            requireView().findViewById<ImageButton>(R.id.image_view_like_commento_commento_segnalazione).setImageResource(R.drawable.shaka_post_sel)
        }else{
            requireView().findViewById<ImageButton>(R.id.image_view_like_commento_commento_segnalazione).setImageResource(R.drawable.shaka_post)
        }
        requireView().findViewById<TextView>(R.id.text_view_numero_commenti_commento_segnalazione).text = segnalazioneCorrente.numero_commenti.toString()
        requireView().findViewById<TextView>(R.id.text_view_numero_like_commento_segnalazione).text = segnalazioneCorrente.count_like.toString()

    }

    //richiamato quando si seleziona "pubblica come" nei commenti
    override fun doClikc(item: PubblicaCome) {
        // The chosen identity's image replaces the user's avatar, with a fixed CircleTransform(1,
        // 6f) instead of one chosen by flag_coach.
        Picasso.get().load(item.image).transform(CircleTransform(1,6f)).into(requireView().findViewById<ImageView>(R.id.image_view_immagine_utente_commento_segnalazione))


        // Only tipo "scuola" sends a school id: an item with tipo "scuola" and id "42" sets "42".
        // Any other tipo goes back to "0".
        pubblicaComeIdScuola = if(item.tipo=="scuola") item.id else "0"
        dialog.closeDialog()
    }

    //richiamato da Fragment_dettaglio_spot_mostra_immagine_gallery
    override fun onDataReceived(segnalazione: Segnalazione?) {
        // The caller must pass a non-null report. The header first shows the report it received,
        // then the reload overwrites it with the server's copy, and the caller's own listener is
        // told last.
        if(segnalazione!!.flag_like_utente == 1){
            requireView().findViewById<ImageButton>(R.id.image_view_like_commento_commento_segnalazione).setImageResource(R.drawable.shaka_post_sel)
        }else{
            requireView().findViewById<ImageButton>(R.id.image_view_like_commento_commento_segnalazione).setImageResource(R.drawable.shaka_post)
        }
        requireView().findViewById<TextView>(R.id.text_view_numero_commenti_commento_segnalazione).text = segnalazione.numero_commenti.toString()
        requireView().findViewById<TextView>(R.id.text_view_numero_like_commento_segnalazione).text = segnalazione.count_like.toString()
        caricaCommenti()
        callBack?.onDataReceived(segnalazione)
    }

}
