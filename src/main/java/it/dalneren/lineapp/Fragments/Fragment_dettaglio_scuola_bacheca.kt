/*
 * Shows one school's board: a header with the school's name, region, follow button and follower
 * count, above a vertical list of posts. Each server call builds a QueryUrl with uid and token,
 * sends its body as a POST through a new OkHttpClient, and enqueues a callback object that holds
 * this fragment, so responses arrive on an OkHttp worker thread. Before a post is edited, deleted,
 * viewed or opened for comments, postCorrente and indice record a copy of the post and its
 * position. onDataReceived later uses those two fields to update the list in place. context is set
 * in onAttach and must be set before any of these calls run.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import org.json.JSONObject
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog

import it.dalneren.lineapp.Adapter.BachecaAdapter
import it.dalneren.lineapp.Interfacce.BachecaClickListener
import it.dalneren.lineapp.Model.Bacheca
import it.dalneren.lineapp.Model.PostBacheca
import it.dalneren.lineapp.Model.Scuola
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.Apri
import it.dalneren.lineapp.UtilityClass.CallBackListenerAddPost
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.util.TimeZone

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * When soloChiudi is true the view only reattaches the current adapter and sends no board request.
 * scuola supplies the header text and the id used by every request.
 */
class Fragment_dettaglio_scuola_bacheca(var soloChiudi: Boolean, var scuola: Scuola) : Fragment(), BachecaClickListener, CallBackListenerAddPost {

    var dati: PostBacheca? = null
    /**
     * Working list of posts; onDataReceived replaces the entry at indice, and modificaPost looks
     * posts up in it.
     */
    internal var elencoPost: ArrayList<Bacheca> = ArrayList()
    var adapter: BachecaAdapter? = null
    /**
     * Copy of the post last selected, taken before any dialog can change the original.
     */
    var postCorrente: Bacheca? = null
    /**
     * Position of the selected post, used by onDataReceived as the slot to overwrite.
     */
    var indice: Int = 0
    /**
     * Set in onAttach; the cast throws ClassCastException if the host activity is not an
     * AppCompatActivity.
     */
    lateinit var context: AppCompatActivity
    var numeroFollower: Int = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context as AppCompatActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_dettaglio_scuola_bacheca, container, false)

        view.findViewById<TextView>(R.id.text_view_nome_scuola_bacheca).text = scuola.nome
        view.findViewById<TextView>(R.id.text_view_regione_scuola_bacheca).text =
            scuola.region + ", " + scuola.subregion
        // The button tag records the state being shown: "1" means following and "0" means not
        // following.
        if (scuola.flag_preferito.toBoolean()) {
            view.findViewById<Button>(R.id.button_follow_bacheca_scuola).setBackgroundResource(R.drawable.btn_following)
            view.findViewById<Button>(R.id.button_follow_bacheca_scuola).text = "Following"
            view.findViewById<Button>(R.id.button_follow_bacheca_scuola).tag = "1"
        } else {
            view.findViewById<Button>(R.id.button_follow_bacheca_scuola).setBackgroundResource(R.drawable.btn_follow)
            view.findViewById<Button>(R.id.button_follow_bacheca_scuola).text = "Follow"
            view.findViewById<Button>(R.id.button_follow_bacheca_scuola).tag = "0"
        }

        view.findViewById<TextView>(R.id.text_view_numero_follower_bacheca_scuola).text =
            "${scuola.count_preferiti.toString()} followers"

        view.findViewById<Button>(R.id.button_follow_bacheca_scuola).setOnClickListener {
            // `it` is the clicked button, and View.findViewById returns the view itself when the
            // id matches, so segui receives that same button.
            segui(scuola.id, it.findViewById(R.id.button_follow_bacheca_scuola))
        }

        numeroFollower = scuola.count_preferiti

        view.findViewById<RecyclerView>(R.id.recycler_view_bacheca_scuola).layoutManager =
            LinearLayoutManager(context,LinearLayoutManager.VERTICAL, false)

        view.findViewById<TextView>(R.id.text_view_numero_follower_bacheca_scuola).setOnClickListener {
            getFollowersScuola(scuola.id)
        }

        // On a full open the board is requested; otherwise the progress bar is hidden at once,
        // because no request will finish and hide it.
        if (!soloChiudi) getBacheca(view, scuola.id)
        else{
            // soloChiudi: non ricarico la bacheca, riattacco l'adapter già esistente
            view.findViewById<ProgressBar>(R.id.progressBar_bacheca_scuola).visibility = View.GONE
            // If adapter is still null here, the list stays empty.
            view.findViewById<RecyclerView>(R.id.recycler_view_bacheca_scuola).adapter = adapter
        }
        return view
    }

    private fun segui(idScuola: String, button: Button) {
        val url = QueryUrl(TipoUrl.SETPREFERITO)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("id_spot", idScuola)
        val callWs = url.urlCompleto
        val body = url.body

        val httpClient = OkHttpClient()
        val requestBody = body.toRequestBody()
        val request = Request.Builder().method("POST", requestBody).url(callWs).build()
        // The callback also gets the button, so the follow state can be shown on it once the reply
        // arrives.
        httpClient.newCall(request).enqueue(SeguiCallback(this, button))
    }

    private fun getFollowersScuola(idScuola: String) {
        Apri(context).like(3, idScuola)
    }

    private fun getBacheca(view: View, idScuola: String) {
        // scostamento del fuso orario in ore
        val tz = TimeZone.getDefault()
        // The offset in force now includes daylight saving, and integer division truncates toward zero, so
        // +5:30 (19800000 ms) gives 5 and -3:30 gives -3.
        val oreFuso: Int = tz.getOffset(System.currentTimeMillis()) / 3600000

        val url = QueryUrl(TipoUrl.GETBACHECASPOT)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("id_spot", idScuola)
        url.addParam("fuso_orario", oreFuso.toString())

        val callWs = url.urlCompleto
        val body = url.body

        val httpClient = OkHttpClient()
        val requestBody = body.toRequestBody()
        val request = Request.Builder().method("POST", requestBody).url(callWs).build()
        httpClient.newCall(request).enqueue(BachecaCallback(this))

    }


    /**
     * Requests the comments of one post; the callback keeps both this fragment and the post for
     * the step that opens the comment screen.
     */
    override fun apriCommenti(bacheca: Bacheca) {
        val tz = TimeZone.getDefault()
        // Same whole-hour, truncated offset as in getBacheca.
        val oreFuso: Int = tz.getOffset(System.currentTimeMillis()) / 3600000

        val url = QueryUrl(TipoUrl.GETCOMMENTIPOSTBACHECASPOT)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("id_post", bacheca.id)
        url.addParam("fuso_orario", oreFuso.toString())

        val httpClient = OkHttpClient()
        val requestBody = url.body.toRequestBody()
        val request = Request.Builder().method("POST", requestBody).url(url.urlCompleto).build()
        httpClient.newCall(request).enqueue(ApriCommentiBachecaCallback(this, bacheca))
    }

    override fun apriLike(bacheca: Bacheca) {
        Apri(context).like(4, bacheca.id)
    }

    override fun apriImmagine(bacheca: Bacheca) {
        // The copy keeps the pre-edit state, which onDataReceived restores into the list as the
        // old version.
        postCorrente = bacheca.copy()
        // dati must be non-null here, or the !! throws; indexOf returns the first element equal to
        // the given post.
        indice = dati!!.bacheca.indexOf(bacheca)
        // This fragment is passed in as a listener, so a change made in the gallery comes back
        // through onDataReceived.
        val dialog = Fragment_dettaglio_spot_mostra_immagine_gallery(
            bacheca,null,
            this,null, bacheca.video)
        val manager = context.supportFragmentManager
        dialog.show(manager, "signature")
    }

    override fun apriProfilo(idUtente: String?, idScuola: String?) {

        // A non-blank school id takes precedence; a null or blank one falls back to the user
        // profile.
        if (!idScuola.isNullOrBlank()) apriProfiloScuola(idScuola)
        else apriProfiloUtente(idUtente)
    }

    override fun apriPopup(bacheca: Bacheca) {
        postCorrente = bacheca.copy()
        val dialog = BottomSheetDialog(context, R.style.CustomBottomSheetDialogTheme)
        val view =
            layoutInflater.inflate(R.layout.fragment_popup_azioni_post, null)
        val modifica = view.findViewById<TextView>(R.id.text_view_modifica_post)
        val cancella = view.findViewById<TextView>(R.id.text_view_cancella_post)
        val annulla = view.findViewById<TextView>(R.id.text_view_annulla_azioni_post)

        modifica.setOnClickListener {
            // Inside this lambda `this` is still the fragment, so the edit uses the copy stored
            // just above.
            this@Fragment_dettaglio_scuola_bacheca.modificaPost(this.postCorrente!!)
            dialog.dismiss()
        }

        // The delete listener gets both the fragment and the dialog, so it can start cancellaPost
        // and close the sheet.
        cancella.setOnClickListener(ApriPopupCancellaListener(this,dialog))

        annulla.setOnClickListener(DismissBottomSheetListener(dialog))

        dialog.setContentView(view)
        dialog.show()
    }

    override fun apriLink(link: String) {
        Apri(context).web("ADS",link)
    }

    fun cancellaPost(bacheca: Bacheca) {
        // The position is saved before the request, so the reply can refer to the removed slot;
        // the progress bar stays shown while the call is pending.
        indice = dati!!.bacheca.indexOf(bacheca)
        requireView().findViewById<ProgressBar>(R.id.progressBar_bacheca_scuola).visibility =
            View.VISIBLE
        val url = QueryUrl(TipoUrl.DELPOSTBACHECA)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("id_post", bacheca.id)
        val httpClient = OkHttpClient()
        val requestBody = url.body.toRequestBody()
        val request =
            Request.Builder().method("POST", requestBody).url(url.urlCompleto).build()
        httpClient.newCall(request).enqueue(CancellaPostCallback(this))

    }

    fun modificaPost(bacheca: Bacheca) {
        // Unlike apriImmagine and cancellaPost, the position here is looked up in elencoPost
        // rather than in dati.bacheca.
        indice = elencoPost.indexOf(bacheca)
        // Passing this fragment as the CallBackListenerAddPost means a saved edit triggers addOK,
        // which reloads the board.
        val dialog = Fragment_aggiungi_post(
            null, scuola.id,
            bacheca, this, null, scuola.nome_scuola)
        val manager = context.supportFragmentManager
        dialog.show(manager, "signature")
    }

    private fun apriProfiloScuola(idScuola: String?){
        val url = QueryUrl(TipoUrl.QUERYSCUOLE)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("id_scuola", idScuola!!, false, true)

        val httpClient = OkHttpClient()
        val requestBody = url.body.toRequestBody()
        val request =
            Request.Builder().method("POST", requestBody)
                .url(url.urlCompleto)
                .build()
        httpClient.newCall(request).enqueue(ApriProfiloScuolaCallback(this))
    }

    private fun apriProfiloUtente(idUtente: String?){
        val apri = Apri(context)
        // If both ids were null or blank in apriProfilo, the !! here throws NullPointerException.
        apri.utente(idUtente!!)
    }

    /**
     * A post of the board was edited: the board is loaded again to show it.
     */
    override fun addOK(e: JSONObject) {
        getBacheca(requireView(), scuola.id)
    }

    /**
     * The adapter is first given the list with the old copy at indice as its previous state; then
     * the same slot gets the new post. For example, with indice 2, slot 2 first holds postCorrente
     * and then bacheca. A null bacheca or postCorrente throws at the !!.
     */
    override fun onDataReceived(bacheca: Bacheca?) {
        elencoPost[indice] = postCorrente!!
        adapter?.setOldList(elencoPost)
        elencoPost[indice] = bacheca!!
        // The refresh is posted to the main looper because this method may be reached from a
        // background thread, and the list must only be changed on the main thread.
        Handler(Looper.getMainLooper()).post{
            adapter?.updateData(elencoPost)

        }
    }

}
