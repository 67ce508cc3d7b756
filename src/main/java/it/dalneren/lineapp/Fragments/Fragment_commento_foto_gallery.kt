/*
 * Shows the comments and the like state of either a Bacheca post or a Segnalazione in a dialog,
 * and lets the user add, edit and delete comments and toggle a like. Every server call is an
 * OkHttp POST built from a QueryUrl with uid, token and usually the hour offset, and is sent
 * asynchronously; each callback moves its view changes back to the main thread. Whenever
 * segnalazione is non-null the report endpoints and its id are used, otherwise post must be
 * non-null. Tapping a comment row calls apriPopUp, which stores commentoCorrente for
 * modificaCommento and cancellaCommento and can set operazione so that the next send edits instead
 * of inserting. doClikc sets pubblicaComeIdScuola, which later sends carry.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Adapter.CommentoAdapter
import it.dalneren.lineapp.Interfacce.CallBackListenerAdd
import it.dalneren.lineapp.Interfacce.CallBackListenerSelezioneTipoPubblicazione
import it.dalneren.lineapp.Interfacce.CommentoClickListener
import it.dalneren.lineapp.Model.Bacheca
import it.dalneren.lineapp.Model.Commenti
import it.dalneren.lineapp.Model.Commento
import it.dalneren.lineapp.Model.Segnalazione
import it.dalneren.lineapp.Model.TipoSegnalazione
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.CircleTransform
import it.dalneren.lineapp.UtilityClass.CustomDialog
import it.dalneren.lineapp.UtilityClass.PubblicaCome
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.IOException
import java.util.TimeZone

import com.google.gson.GsonBuilder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * At least one of post and segnalazione must be non-null, or the post!! reads below throw.
 * callBack is called only by the close button, always with false.
 */
class Fragment_commento_foto_gallery(var post: Bacheca?,
                                     var segnalazione: Segnalazione?,var callBack:CallBackListenerAdd) : DialogFragment(), CommentoClickListener, CallBackListenerSelezioneTipoPubblicazione {

    /**
     * Set in onAttach. Every Toast, dialog and runOnUiThread call in this class goes through it,
     * so no request can be started before the fragment is attached.
     */
    lateinit var context:AppCompatActivity
    /**
     * Built in onCreateView with this fragment as its listener. The avatar tap opens it and
     * doClikc closes it.
     */
    lateinit var dialog: CustomDialog
    /**
     * Stays "0" unless doClikc picked an item whose tipo is "scuola". It is read when the send
     * button is tapped and passed as pubblicacome_id_scuola for both inserts and edits.
     */
    var pubblicaComeIdScuola = "0"
    /**
     * Set only by apriPopUp. modificaCommento and cancellaCommento read its id_comments, so
     * calling either before a popup has been opened throws UninitializedPropertyAccessException.
     */
    lateinit var commentoCorrente: Commento
    lateinit var nuoviCommenti: Commenti
    /**
     * Holds either "inserimento" or "modifica". The send handler resets it to "inserimento" right
     * after starting a request, so an edit applies to a single send.
     */
    var operazione = "inserimento"
    /**
     * Stays null until a successful load or insert response builds it.
     */
    var adapter: CommentoAdapter? = null

    /**
     * Id of the post or report, filled in onCreateView. When both models are given, segnalazione's
     * id wins because its block runs second.
     */
    var id = ""

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host is not an AppCompatActivity.
        this.context = context as AppCompatActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootview =  inflater.inflate(R.layout.fragment_commento_foto_gallery, container, false)

        // Gaining focus later is what reveals the send and cancel buttons, through the listener
        // set further down.
        rootview.findViewById<EditText>(R.id.edit_text_testo_commento_gallery).clearFocus()

        var count_like = "0"
        var flag_like = 0

        // The starting like state comes from whichever model is present. A post already keeps
        // count_like as a String, while a report's Int count is converted.
        post?.let {
            count_like = it.count_like
            flag_like = it.flag_like_utente
            id = it.id
        }

        segnalazione?.let {
            count_like = it.count_like.toString()
            flag_like = it.flag_like_utente
            id = it.id_segnalazione
        }

        // Needs context, so it relies on onAttach having run first, which always holds by the time
        // onCreateView is called.
        dialog = CustomDialog(context,this)

        Picasso.get()
            .load(AppPreferences.avatar)
            .transform(CircleTransform(if (AppPreferences.flag_coach=="1") 1 else 0,10f))
            .into(rootview.findViewById<ImageView>(R.id.image_view_immagine_utente_commento_gallery))

        // With an empty id_scuola the picker button is hidden, and the avatar tap below does not
        // open the dialog either.
        if(AppPreferences.id_scuola==""){
            rootview.findViewById<ImageButton>(R.id.image_btn_pubblica_come).visibility = View.GONE
        }

        rootview.findViewById<ImageView>(R.id.image_view_immagine_utente_commento_gallery).setOnClickListener {
            if(AppPreferences.id_scuola!=""){
                dialog.openDialog()
            }
        }


        // This text view shows the like count, and impostaLike later moves it up or down by one.
        rootview.findViewById<TextView>(R.id.text_view_fragment_commento_foto_numero_commenti).text = count_like
        if(flag_like==1){
            rootview.findViewById<ImageButton>(R.id.image_view_fragment_commento_foto_shaka).setImageResource(R.drawable.shaka_post_sel)
        }
        else{
            rootview.findViewById<ImageButton>(R.id.image_view_fragment_commento_foto_shaka).setImageResource(R.drawable.shaka_post)
        }

        rootview.findViewById<ImageButton>(R.id.image_view_fragment_commento_foto_chiudi).setOnClickListener {
            callBack.onDataReceived(false)
            dismiss()
        }

        // Only gaining focus is handled. Losing focus leaves the buttons as they are; the cancel
        // button hides them, and so does every insert response.
        rootview.findViewById<EditText>(R.id.edit_text_testo_commento_gallery).setOnFocusChangeListener { _, hasFocus ->
            if(hasFocus){
                rootview.findViewById<ImageButton>(R.id.button_invia_commento_gallery).visibility = View.VISIBLE
                rootview.findViewById<ImageButton>(R.id.button_annulla_commento_gallery).visibility = View.VISIBLE
            }
        }

        rootview.findViewById<ImageButton>(R.id.button_annulla_commento_gallery).setOnClickListener {
            rootview.findViewById<EditText>(R.id.edit_text_testo_commento_gallery).clearFocus()
            rootview.findViewById<ImageButton>(R.id.button_invia_commento_gallery).visibility = View.GONE
            rootview.findViewById<ImageButton>(R.id.button_annulla_commento_gallery).visibility = View.GONE
            hideKeyboard(it)
        }

        // Both request methods read the text field and commentoCorrente while building their
        // request, before they return. Resetting operazione right after the call therefore does
        // not affect the edit already in flight.
        rootview.findViewById<ImageButton>(R.id.button_invia_commento_gallery).setOnClickListener {
            if(operazione.equals("inserimento")){
                inviaCommento(id,rootview,pubblicaComeIdScuola)
            }
            else{
                modificaCommento(id,rootview,pubblicaComeIdScuola)
            }
            operazione = "inserimento"
        }

        rootview.findViewById<ImageButton>(R.id.image_view_fragment_commento_foto_shaka).setOnClickListener {
            impostaLike(id,rootview)
        }

        // Starts the first load. The adapter is attached only when that request answers.
        caricaCommenti(rootview)

        return rootview
    }

    /**
     * Fetches the full comment list and replaces the adapter with a new one. It runs when the view
     * is created and again after each successful edit or delete.
     */
    fun caricaCommenti(view: View){

        // The spinner is shown through a posted Runnable, so it appears after the current
        // main-thread work instead of immediately.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(object :Runnable{
            override fun run() {
                view.findViewById<ProgressBar>(R.id.progress_bar_caricamento_commenti_gallery).visibility = View.VISIBLE
            }
        } )

        // The offset in force now includes daylight saving, and the integer division truncates toward zero.
        // Example: +05:30 gives 19800000 / 3600000 = 5; -03:30 gives -3.
        val tz = TimeZone.getDefault()
        val millisFromGMT: Int = tz.getOffset(System.currentTimeMillis()).toLong().toInt()
        val hoursFromGMT = millisFromGMT / (60 * 60 * 1000)

        val querUrl: QueryUrl
        // The report branch is taken whenever segnalazione is non-null. Otherwise post!! throws
        // NullPointerException if post is also null.
        val tipo = if (segnalazione != null) TipoSegnalazione.SEGNALAZIONE else TipoSegnalazione.BACHECA
        when (tipo){
            TipoSegnalazione.BACHECA -> {
                querUrl = QueryUrl(TipoUrl.GETCOMMENTIPOSTBACHECASPOT)
                querUrl.addParam("id_post",post!!.id)
            }
            else->{
                querUrl = QueryUrl(TipoUrl.GETCOMMENTISEGNALAZIONE)
                querUrl.addParam("id_segnalazione",segnalazione!!.id_segnalazione)
            }
        }
        querUrl.addParam("uid",AppPreferences.uid)
        querUrl.addParam("token",AppPreferences.token)
        querUrl.addParam("fuso_orario",hoursFromGMT.toString())

        val client = OkHttpClient()
        val requestBody = querUrl.body.toRequestBody()
        val request = Request.Builder()
            .method("POST",requestBody)
            .url(querUrl.urlCompleto)
            .build()
        // enqueue runs its callbacks on an OkHttp worker thread, which is why every view change
        // below is posted to mainHandler.
        client.newCall(request).enqueue(object :Callback{
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post(object :Runnable{
                    override fun run() {
                        view.findViewById<ProgressBar>(R.id.progress_bar_caricamento_commenti_gallery).visibility = View.GONE
                        Toast.makeText(context.applicationContext, "Errore!", Toast.LENGTH_SHORT).show()
                    }
                } )
            }

            override fun onResponse(call: Call, response: Response) {
                // string() does I/O and consumes the body, so it is read here on the worker thread
                // and only the resulting String is handed to the main thread.
                val body = response.body!!.string()

                mainHandler.post(object :Runnable{
                    override fun run() {

                        // Only a successful status parses the body and replaces the list.
                        if(response.isSuccessful){
                            // JSONObject throws JSONException if the body is not a JSON object.
                            // Its toString() is what Gson then parses.
                            val jsonObject = JSONObject(body)
                            val commenti = GsonBuilder().create().fromJson(jsonObject.toString(), Commenti::class.java)
                            // Assigned here, or by inviaCommento when this load did not succeed. A
                            // report or post deleted meanwhile answers esito "0" with no comments.
                            adapter = CommentoAdapter(commenti.commenti.orEmpty().toMutableList(),this@Fragment_commento_foto_gallery,true)
                            view.findViewById<ProgressBar>(R.id.progress_bar_caricamento_commenti_gallery).visibility = View.GONE
                            view.findViewById<RecyclerView>(R.id.recycler_view_commenti_gallery).adapter = adapter
                        }
                    }
                } )
            }
        })
    }

    /**
     * Hides the soft keyboard for the window that contains view. Any view attached to that window
     * will do, which is why callers pass either the tapped button or the root view.
     */
    fun hideKeyboard(view: View) {
        val inputMethodManager = view.context.getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Called by the adapter for a comment row. It remembers the comment and offers delete, edit or
     * cancel in a bottom sheet.
     */
    override fun apriPopUp(commento: Commento) {
        commentoCorrente = commento
        val bottomSheetDialog = BottomSheetDialog(context, R.style.CustomBottomSheetDialogTheme)
        val popUpView = layoutInflater.inflate(R.layout.fragment_popup_azioni_commento,null)
        val cancella = popUpView.findViewById<TextView>(R.id.text_view_cancella_commento)
        val modifica = popUpView.findViewById<TextView>(R.id.text_view_modifica_commento)
        val annulla = popUpView.findViewById<TextView>(R.id.text_view_annulla_commento)

        // Deletion waits for "Si" in an AlertDialog. "No" closes only the alert and leaves the
        // sheet open.
        cancella.setOnClickListener {
            val builder = AlertDialog.Builder(context)
            builder.setMessage("Sei sicuro di voler cancellare definitivamente questo commento?")
            builder.setPositiveButton("Si") { _, _ ->
                bottomSheetDialog.dismiss()
                // Passes the id of the post or report, while cancellaCommento takes the comment's
                // own id from commentoCorrente.
                cancellaCommento(id)
            }
            builder.setNegativeButton("No") { _, _ ->
            }
            val dialog = builder.create()
            dialog.show()
        }

        // Editing only prefills the field and switches operazione. The request itself is sent by
        // the send button, which appears once the field gains focus.
        modifica.setOnClickListener {
            operazione = "modifica"
            requireView().findViewById<EditText>(R.id.edit_text_testo_commento_gallery).setText(commentoCorrente.testo)
            bottomSheetDialog.dismiss()
        }

        annulla.setOnClickListener {
            bottomSheetDialog.dismiss()
        }

        bottomSheetDialog.setContentView(popUpView)
        bottomSheetDialog.show()
    }

    /**
     * Posts the field's text as a new comment on the post or report, then refreshes the list from
     * the reply without making a second request.
     */
    private fun inviaCommento(s: String,view: View,id_scuola:String) {
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(object :Runnable{
            override fun run() {
                // This spinner covers the send and is hidden in both callbacks.
                view.findViewById<ProgressBar>(R.id.progress_bar_caricamento_commenti).visibility = View.VISIBLE
            }
        } )

        // Uses the same hour offset as caricaCommenti, truncated toward zero.
        val tz = TimeZone.getDefault()
        val millisFromGMT: Int = tz.getOffset(System.currentTimeMillis()).toLong().toInt()
        val hoursFromGMT = millisFromGMT / (60 * 60 * 1000)


        val querUrl: QueryUrl
        val tipo = if (segnalazione != null) TipoSegnalazione.SEGNALAZIONE else TipoSegnalazione.BACHECA
        when (tipo){
            TipoSegnalazione.BACHECA -> {
                querUrl = QueryUrl(TipoUrl.SETCOMMENTOPOSTBACHECA)
                querUrl.addParam("id_post",post!!.id)
            }
            else->{
                querUrl = QueryUrl(TipoUrl.SETCOMMENTOSEGNALAZIONE)
                querUrl.addParam("id_segnalazione",segnalazione!!.id_segnalazione)
            }
        }
        querUrl.addParam("uid",AppPreferences.uid)
        querUrl.addParam("token",AppPreferences.token)
        querUrl.addParam("pubblicacome_id_scuola",id_scuola,true)
        querUrl.addParam("fuso_orario",hoursFromGMT.toString())
        // The text is read now, while the request is built, and not when the reply arrives.
        querUrl.addParam("commento",view.findViewById<EditText>(R.id.edit_text_testo_commento_gallery).text.toString())

        val client = OkHttpClient()
        val requestBody = querUrl.body.toRequestBody()
        val request = Request.Builder()
            .method("POST",requestBody)
            .url(querUrl.urlCompleto)
            .build()
        client.newCall(request).enqueue(object :Callback{
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post(object :Runnable{
                    override fun run() {
                        view.findViewById<ProgressBar>(R.id.progress_bar_caricamento_commenti).visibility = View.GONE
                        Toast.makeText(context.applicationContext, "Errore!", Toast.LENGTH_SHORT).show()
                    }
                } )
            }

            override fun onResponse(call: Call, response: Response) {
                // Read on the worker thread before posting, as in caricaCommenti.
                val body = response.body!!.string()
                mainHandler.post(object :Runnable{
                    override fun run() {
                        if(response.isSuccessful){
                            // The response body is the updated Commenti; the adapter reloads its list
                            // from it, or is made from it when the first load did not succeed.
                            val commenti = GsonBuilder().create().fromJson(body, Commenti::class.java).commenti
                            if (adapter == null) {
                                adapter = CommentoAdapter(commenti.toMutableList(), this@Fragment_commento_foto_gallery, true)
                                view.findViewById<RecyclerView>(R.id.recycler_view_commenti_gallery).adapter = adapter
                            } else adapter!!.update(commenti)
                            view.findViewById<RecyclerView>(R.id.recycler_view_commenti_gallery).adapter!!.notifyDataSetChanged()
                        }

                        // These resets run for any HTTP status, so the field is emptied and the
                        // send controls are hidden even when the server returned an error status.
                        view.findViewById<EditText>(R.id.edit_text_testo_commento_gallery).setText("")
                        view.findViewById<EditText>(R.id.edit_text_testo_commento_gallery).clearFocus()


                        hideKeyboard(view)
                        view.findViewById<ImageButton>(R.id.button_invia_commento_gallery).visibility = View.GONE
                        view.findViewById<ImageButton>(R.id.button_annulla_commento_gallery).visibility = View.GONE
                        view.findViewById<ProgressBar>(R.id.progress_bar_caricamento_commenti).visibility = View.GONE
                    }
                } )
            }
        })
    }

    /**
     * Sends the edited text for commentoCorrente and, on success, reloads the whole list instead
     * of patching the adapter. Neither branch sends the post or report id, so id_commento alone
     * names the target.
     */
    private fun modificaCommento(s: String,view:View,id_scuola:String) {
        val tz = TimeZone.getDefault()
        val millisFromGMT: Int = tz.getOffset(System.currentTimeMillis()).toLong().toInt()
        val hoursFromGMT = millisFromGMT / (60 * 60 * 1000)
        val querUrl: QueryUrl
        val tipo = if (segnalazione != null) TipoSegnalazione.SEGNALAZIONE else TipoSegnalazione.BACHECA
        when (tipo){
            TipoSegnalazione.BACHECA -> {
                querUrl = QueryUrl(TipoUrl.MODIFICAPOSTBACHECA)
            }
            else->{
                querUrl = QueryUrl(TipoUrl.MODIFICACOMMENTOSEGNALAZIONE)
            }
        }
        querUrl.addParam("uid",AppPreferences.uid)
        querUrl.addParam("token",AppPreferences.token)
        querUrl.addParam("id_commento",commentoCorrente.id_comments,false)
        querUrl.addParam("fuso_orario",hoursFromGMT.toString())
        querUrl.addParam("commento",view.findViewById<EditText>(R.id.edit_text_testo_commento_gallery).text.toString())
        querUrl.addParam("pubblicacome_id_scuola",id_scuola,true)
        val client = OkHttpClient()
        val requestBody = querUrl.body.toRequestBody()
        val request = Request.Builder()
                .method("POST",requestBody)
                .url(querUrl.urlCompleto)
                .build()

        client.newCall(request).enqueue(object :Callback{
            override fun onFailure(call: Call, e: IOException) {
                context.runOnUiThread {
                    Toast.makeText(context,"Errore!",Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The status is read and the response is closed on the worker thread, because this
                // call never uses the body.
                val riuscito = response.isSuccessful
                response.close()
                // runOnUiThread queues the block, since this callback is not on the UI thread.
                context.runOnUiThread {
                    if (!riuscito) {
                        Toast.makeText(context,"Errore!",Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                    Toast.makeText(context,"Commento modificato!",Toast.LENGTH_SHORT).show()
                    view.findViewById<EditText>(R.id.edit_text_testo_commento_gallery).setText("")
                    // Reloading throws away the current adapter and builds a new one from the
                    // server's list.
                    caricaCommenti(view)
                }
            }

        })
    }

    /**
     * Deletes commentoCorrente. id_post_seg is added as id_segnalazione only on the segnalazione branch. For
     * posts, id_commento alone identifies the comment.
     */
    fun cancellaCommento(id_post_seg: String) {
        val tz = TimeZone.getDefault()
        val millisFromGMT: Int = tz.getOffset(System.currentTimeMillis()).toLong().toInt()
        // Uses the same hour offset as caricaCommenti.
        val hoursFromGMT = millisFromGMT / (60 * 60 * 1000)
        val querUrl: QueryUrl
        val tipo = if (segnalazione != null) TipoSegnalazione.SEGNALAZIONE else TipoSegnalazione.BACHECA
        when (tipo){
            TipoSegnalazione.BACHECA -> {
                querUrl = QueryUrl(TipoUrl.CANCELLAPOSTBACHECA)
            }
            else->{
                querUrl = QueryUrl(TipoUrl.CANCELLACOMMENTOSEGNALAZIONE)
                querUrl.addParam("id_segnalazione",id_post_seg)
            }
        }
        querUrl.addParam("uid",AppPreferences.uid)
        querUrl.addParam("token",AppPreferences.token)
        querUrl.addParam("id_commento",commentoCorrente.id_comments,false)
        querUrl.addParam("fuso_orario",hoursFromGMT.toString())
        val client = OkHttpClient()
        val requestBody = querUrl.body.toRequestBody()
        val request = Request.Builder()
            .method("POST",requestBody)
            .url(querUrl.urlCompleto)
            .build()
        client.newCall(request).enqueue(object :Callback{
            override fun onFailure(call: Call, e: IOException) {
                context.runOnUiThread {
                    Toast.makeText(context,"Errore!",Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Only the status matters, so the response is closed right away without reading
                // the body.
                val riuscito = response.isSuccessful
                response.close()
                context.runOnUiThread {
                    if (!riuscito) {
                        Toast.makeText(context,"Errore!",Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                    Toast.makeText(context,"Commento Cancellato!",Toast.LENGTH_SHORT).show()
                    // Here view is the fragment's own root view. It is null once that view has
                    // been destroyed, in which case the reload is skipped.
                    view?.let { caricaCommenti(it) }
                }
            }
        })

    }

    /**
     * DialogFragment reads this when it creates the dialog, so DialogTheme styles the whole
     * window.
     */
    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    /**
     * Toggles the user's like. It reads the current state from the models at tap time and changes
     * the icon, the count and the models only after a successful reply.
     */
    private fun impostaLike(id_post_seg: String,view: View) {
        // If both models are set, segnalazione's values overwrite post's, just as with id.
        var flag_like = 0
        var count_like = 0
        post?.let {
            flag_like = it.flag_like_utente
            // A post's count_like is a String, so toInt throws NumberFormatException if it does
            // not hold a whole number.
            count_like = it.count_like.toInt()
        }
        segnalazione?.let {
            flag_like = it.flag_like_utente
            count_like = it.count_like
        }

        // Carries the wished state: "true" when the user has not liked yet.
        val like = if(flag_like==0) "true" else "false"

        // Chooses the endpoint by the same rule as every other request: a non-null segnalazione
        // selects the report endpoint.
        val tipo = if (segnalazione != null) TipoSegnalazione.SEGNALAZIONE else TipoSegnalazione.BACHECA
        val querUrl: QueryUrl
        when (tipo){
            TipoSegnalazione.BACHECA -> {
                querUrl = QueryUrl(TipoUrl.SETLIKEPOSTBACHECA)
                querUrl.addParam("id_post",id_post_seg)
            }
            else -> {
                querUrl = QueryUrl(TipoUrl.SETLIKESEGNALAZIONE)
                querUrl.addParam("id_segnalazione",id_post_seg)
            }
        }

        querUrl.addParam("uid",AppPreferences.uid)
        querUrl.addParam("token",AppPreferences.token)
        querUrl.addParam("like",like,false)

        val client = OkHttpClient()
        val requestBody = querUrl.body.toRequestBody()
        val request = Request.Builder()
            .method("POST",requestBody)
            .url(querUrl.urlCompleto)
            .build()
        client.newCall(request).enqueue(object :Callback{
            override fun onFailure(call: Call, e: IOException) {
                context.runOnUiThread {
                    Toast.makeText(context,"Errore!",Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-successful reply changes nothing, either on screen or in the models.
                if(response.isSuccessful){
                    context.runOnUiThread {
                        // flag_like and count_like are the values captured before the request. For
                        // example, flag 0 and count 4 send like=true, then show 5 with the
                        // selected icon and store 5 with flag 1. The next tap then reads flag 1,
                        // sends like=false and goes back to 4.
                        if(flag_like==0){
                            view.findViewById<ImageButton>(R.id.image_view_fragment_commento_foto_shaka).setImageResource(R.drawable.shaka_post_sel)
                            view.findViewById<TextView>(R.id.text_view_fragment_commento_foto_numero_commenti).text = (count_like+1).toString()

                            // Writing the new state back into the model is what lets the next tap,
                            // and the next onCreateView for the same object, read it.
                            post?.let {
                                it.count_like = (count_like + 1).toString()
                                it.flag_like_utente = 1
                            }
                            segnalazione?.let {
                                it.count_like = count_like + 1
                                it.flag_like_utente = 1

                            }
                        }
                        else{
                            view.findViewById<ImageButton>(R.id.image_view_fragment_commento_foto_shaka).setImageResource(R.drawable.shaka_post)
                            view.findViewById<TextView>(R.id.text_view_fragment_commento_foto_numero_commenti).text = (count_like-1).toString()

                            post?.let {
                                it.count_like = (count_like - 1).toString()
                                it.flag_like_utente = 0
                            }
                            segnalazione?.let {
                                it.count_like = count_like - 1
                                it.flag_like_utente = 0
                            }

                        }
                    }
                }
            }

        })
    }

    /**
     * Called by CustomDialog when a publishing identity is picked. It shows that identity's image
     * in the avatar and stores the school id for later inserts and edits.
     */
    override fun doClikc(item: PubblicaCome) {
        Picasso.get()
            .load(item.image)
            .transform(CircleTransform(1,6f))
            .into(requireView().findViewById<ImageView>(R.id.image_view_immagine_utente_commento_gallery))
        // Any tipo other than "scuola" resets the value to "0", so choosing a non-school identity
        // undoes an earlier school choice.
        if(item.tipo=="scuola"){
            pubblicaComeIdScuola = item.id
        }
        else{
            pubblicaComeIdScuola = "0"
        }
        // Closing here is the only place this class dismisses the picker dialog.
        dialog.closeDialog()
    }
}
