/*
 * Shows a school's member list, either as a dialog or as a page in the fragment back stack, and
 * lets the user act on it through the server. Every server call builds a QueryUrl with uid and
 * token, POSTs its body with OkHttp and parses the JSON reply with Gson. The reply is then applied
 * on the UI thread through the activity saved in onAttach. Owners can search users and open the
 * add-member dialog, which calls onDataReceived so the list is reloaded. Others can ask to join,
 * and owners can remove members after a confirmation.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.google.gson.Gson

import it.dalneren.lineapp.R
import it.dalneren.lineapp.Adapter.MembriAdapter
import it.dalneren.lineapp.Adapter.UtenteAdapter
import it.dalneren.lineapp.Interfacce.CallBackListenerAdd
import it.dalneren.lineapp.Interfacce.ListenerType
import it.dalneren.lineapp.Model.Esito
import it.dalneren.lineapp.Model.Membri
import it.dalneren.lineapp.Model.Membro
import it.dalneren.lineapp.Model.Scuola
import it.dalneren.lineapp.Model.Spot
import it.dalneren.lineapp.Model.UtenteSeguito
import it.dalneren.lineapp.Model.UtentiSeguiti
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import kotlinx.android.synthetic.main.fragment_dettaglio_scuola_membri.*
import kotlinx.android.synthetic.main.fragment_dettaglio_scuola_membri.view.*
import kotlinx.android.synthetic.main.fragment_dialog_custom.view.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import java.io.IOException

/**
 * chiudiCome selects how the back arrow closes the screen. The interfaces let the user adapters
 * and the add-member dialog call back into this fragment.
 */
class Fragment_dettaglio_scuola_membri(var scuola: Scuola, var chiudiCome:Int): DialogFragment(), ListenerType, CallBackListenerAdd{

    /**
     * Becomes true in onCreateView when the school id equals the stored one. It must be set before
     * mostraMembri runs, because MembriAdapter receives it.
     */
    var miaScuola:Boolean = false
    /**
     * Overwritten on every user selection with whether the search field was blank. It is then
     * passed on to the add-member dialog.
     */
    var modifica:Boolean = true
    /**
     * Assigned in onAttach. Any use before attach throws UninitializedPropertyAccessException. All
     * network callbacks go through it to reach the UI thread.
     */
    lateinit var context: AppCompatActivity

    //Ricarica dal server i membri della scuola
    fun getMembri(){
        //Chiamata al server
        val queryUrl = QueryUrl(TipoUrl.GETMEMBRISCUOLA)
        queryUrl.addParam("uid", AppPreferences.uid)
        queryUrl.addParam("token", AppPreferences.token)
        queryUrl.addParam("id_scuola", this.scuola.id)
        // The reload always switches back from search results to the member list. It touches the
        // views directly, so it needs a live view.
        recycler_view_dettaglio_scuola_ricerca_utente.visibility = View.GONE
        recycler_view_dettaglio_scuola_membri.visibility = View.VISIBLE
        val url = queryUrl.urlCompleto
        val client = OkHttpClient()
        val body = queryUrl.body.toRequestBody()
        val request = Request.Builder()
                .method("POST", body)
                .url(url)
                .build()

        //chiamata asincrona a callback
        // OkHttp runs these callbacks on a background thread, so the list is shown on the main one.
        client.newCall(request).enqueue(object : Callback {
            // A network failure leaves the current list and the screen unchanged, with no message.
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                // A missing or empty body makes Gson return null, so the callback ends without
                // touching the UI.
                val membri = Gson().fromJson(response.body?.string(), Membri::class.java) ?: return
                context.runOnUiThread {
                    // The copy is mutable so that cancellaMembro can remove entries from it later.
                    scuola.membri_scuola = membri.dati.membri_scuola.toMutableList()
                    // The reply may arrive after the view is destroyed; without this check
                    // requireView would throw.
                    if (view != null) mostraMembri(requireView())
                }
            }
        })

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be an AppCompatActivity, otherwise this cast throws ClassCastException.
        this.context = context as AppCompatActivity
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_dettaglio_scuola_membri, container, false)
        // The owner check further down decides the final visibility of both views; it offers the
        // join request only to non-owners of a school that accepts members.
        if (this.scuola.flag_accetta_membri == 0){
            view.text_view_scuola_accetta_membri.visibility = View.GONE
        }
        if (this.scuola.flag_owner_scuola){
            view.text_view_scuola_accetta_membri.visibility = View.GONE
            view.relativeLayout_ricerca.visibility = View.VISIBLE
        }
        // Tapping only opens a confirmation dialog; the join request is sent from its confirm
        // button.
        view.text_view_scuola_accetta_membri.setOnClickListener() {
            setDialog()
        }
        // The cancel button appears on focus and is hidden again only by its own click handler.
        view.ricerca.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                view.button_annulla_ricerca.visibility = View.VISIBLE
            }
        }

        view.button_annulla_ricerca.setOnClickListener() {
            view.ricerca.clearFocus()
            // Clearing the text fires the TextWatcher, which shows the clear button. That is why
            // it is hidden again two lines below.
            view.ricerca.text = null
            view.relativeLayout_ricerca.requestFocus()
            view.button_annulla_ricerca.visibility = View.GONE
            view.button_cancella_testo_ricerca.visibility = View.GONE
            view.recycler_view_dettaglio_scuola_ricerca_utente.visibility = View.GONE
            view.recycler_view_dettaglio_scuola_membri.visibility = View.VISIBLE
            view.textview_noresults_membriscuola.visibility = View.GONE
            // The clicked button's window token is enough to close the keyboard.
            hideKeyboard(it)
        }

        view.button_cancella_testo_ricerca.setOnClickListener() {
            // This edit also fires the TextWatcher, so the clear button is hidden right after.
            view.ricerca.text?.clear()
            view.button_cancella_testo_ricerca.visibility = View.GONE
            view.textview_noresults_membriscuola.visibility = View.GONE
            view.recycler_view_dettaglio_scuola_ricerca_utente.visibility = View.GONE
            view.recycler_view_dettaglio_scuola_membri.visibility = View.VISIBLE
        }

        view.ricerca.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(p0: Editable?) {}

            // Any edit, including one that empties the field, shows the clear button.
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                view.button_cancella_testo_ricerca.visibility = View.VISIBLE
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                view.button_cancella_testo_ricerca.visibility = View.VISIBLE
            }
        })

        view.ricerca.setOnEditorActionListener { v, actionId, _ ->
            var handled = false
            // Only the keyboard's search action starts a query. Returning false for other actions
            // leaves their default handling in place.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                cercaUtente(view,view.ricerca.text.toString())
                hideKeyboard(view.ricerca)
                view.ricerca.clearFocus()
                // Focus is moved to the header so that it does not land back on the search field.
                view.layout_intestazione_membri_scuola.requestFocus()
                handled = true
            }
            handled
        }


        //OWNER SCUOLA: abilita bottone aggiungi membro
        if (this.scuola.id==AppPreferences.id_scuola) {
            this.miaScuola = true
            view.relativeLayout_ricerca.visibility = View.VISIBLE
            view.text_view_scuola_accetta_membri.visibility = View.GONE
        }else{
            view.relativeLayout_ricerca.visibility = View.GONE
            if (this.scuola.flag_accetta_membri == 1)
                view.text_view_scuola_accetta_membri.visibility = View.VISIBLE
        }


        // Runs after miaScuola is set, so the adapter gets the final owner state.
        mostraMembri(view)

        //Bottone indietro: codice usato per distinguere
        //1 = indietro nel backstack fragment
        //altrimenti = chiude il dialog
        view.image_view_membri_scuola_indietro.setOnClickListener {
            // A value of 1 means the fragment was added to the activity's back stack. Any other
            // value treats it as a shown dialog.
            if (chiudiCome == 1) {
                context.supportFragmentManager.popBackStack()
            } else {
                this.dismiss()
            }
        }
        return view
    }

    /**
     * Lists scuola.membri_scuola. With an empty list no adapter is attached. That is why
     * cancellaMembro reaches the adapter only through a safe call.
     */
    private fun mostraMembri(view: View) {
        if (this.scuola.membri_scuola.isEmpty()) {
            view.textview_noresults_membriscuola.visibility = View.VISIBLE
            view.recycler_view_dettaglio_scuola_membri.adapter = null
        } else {
            //Nessun risultato  assente
            view.textview_noresults_membriscuola.visibility = View.GONE
            //condfigura e assocai recyclerview all'adapter
            val manager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            // Members are laid out in two vertical staggered columns.
            view.recycler_view_dettaglio_scuola_membri.layoutManager = manager
            // The lambda lets the adapter route a delete request for a member to cancellaMembro.
            val adapter = MembriAdapter(scuola.membri_scuola, miaScuola,this) {
                cancellaMembro(it)
            }
            view.recycler_view_dettaglio_scuola_membri.adapter = adapter
        }
    }

    /**
     * Search results go into a separate list, which replaces the member list until search is
     * cancelled or cleared. Failures are silently ignored.
     */
    private fun cercaUtente(view: View, nome:String) {
        //Chiamata al server
        val queryUrl = QueryUrl(TipoUrl.CERCAUTENTE)
        queryUrl.addParam("uid", AppPreferences.uid)
        queryUrl.addParam("token", AppPreferences.token)
        queryUrl.addParam("nome",nome)
        queryUrl.addParam("id_spot",scuola.id)
        val url = queryUrl.urlCompleto
        val client = OkHttpClient()
        val body = queryUrl.body.toRequestBody()
        val request = Request.Builder()
                .method("POST", body)
                .url(url)
                .build()

        //chiamata asincrona a callback
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                val trovati = Gson().fromJson(response.body?.string(), UtentiSeguiti::class.java) ?: return
                context.runOnUiThread {
                    view.recycler_view_dettaglio_scuola_membri.visibility = View.GONE
                    view.recycler_view_dettaglio_scuola_ricerca_utente.visibility = View.VISIBLE
                    view.recycler_view_dettaglio_scuola_ricerca_utente.layoutManager = LinearLayoutManager(context)
                    // The fragment is passed as the listener, so the adapter can reach the two
                    // user callbacks below.
                    view.recycler_view_dettaglio_scuola_ricerca_utente.adapter = UtenteAdapter(trovati.utenti, this@Fragment_dettaglio_scuola_membri, true)
                    // The same no-results text serves both an empty member list and an empty
                    // search.
                    view.textview_noresults_membriscuola.visibility = if (trovati.utenti.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        })
    }

    /**
     * The input method service is reached through the view's context, and the view's window token
     * identifies which keyboard to hide.
     */
    private fun hideKeyboard(view: View) {
        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The dialog is shown before its texts and listeners are set. It stays open until one of its
     * two buttons is tapped.
     */
    fun setDialog(){
        //Dichiarazioni
        val dialogView: View
        // Throws if the fragment is not attached.
        val builder: AlertDialog.Builder = AlertDialog.Builder(getContext()!!)
        val inflater: LayoutInflater = this.layoutInflater

        //Inflate layout
        dialogView = inflater.inflate(R.layout.fragment_dialog_custom, null)
        builder.setView(dialogView)

        //Crea e imposta background dialog
        val dialog = builder.create()
        dialog.show()
        // Making the window transparent leaves only the inflated layout visible.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        //Assegna titoli e listener a ogni pulsante
        dialogView.textView_titolo_dialog.text = context.getString(R.string.request_association)
        dialogView.text_view_msg_dialog.text = context.getString(R.string.request_association_confirm)

        dialogView.button_cancel_dialog.setOnClickListener {
            dialog.dismiss()
        }

        dialogView.button_confirm_dialog.setOnClickListener {
            // The request runs on its own, so dismissing right away does not cancel it.
            this.richiediAssociazione()
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Asks the server to add the current user to this school. The result is reported with a toast.
     */
    fun richiediAssociazione(){
        val queryUrl = QueryUrl(TipoUrl.RICHIEDIASSOCIAZIONE)
        queryUrl.addParam("uid", AppPreferences.uid)
        queryUrl.addParam("token", AppPreferences.token)
        queryUrl.addParam("id_scuola",this.scuola.id)
        val url = queryUrl.urlCompleto
        val client = OkHttpClient()
        val body = queryUrl.body.toRequestBody()
        val request = Request.Builder()
                .method("POST", body)
                .url(url)
                .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                context.runOnUiThread { Toast.makeText(context, R.string.request_error, Toast.LENGTH_SHORT).show() }
            }

            override fun onResponse(call: Call, response: Response) {
                // Esito is null when the body is missing. That case fails the "1" check and shows
                // the error toast.
                val esito = Gson().fromJson(response.body?.string(), Esito::class.java)
                context.runOnUiThread {
                    Toast.makeText(context, if (esito?.esito == "1") R.string.request_sent else R.string.request_error, Toast.LENGTH_SHORT).show()
                    // On success the list is reloaded through getMembri, which needs the view to
                    // still exist.
                    if (esito?.esito == "1") getMembri()
                }
            }
        })
    }

    /**
     * Opens the user's profile in the activity's main container. Adding it to the back stack lets
     * the back button return here.
     */
    override fun UtenteSeguitoListener(utenteSeguito: UtenteSeguito) {
        //Passaggio al fragment e aggiunta al back stack
        val fm = context.supportFragmentManager
        fm.beginTransaction()
                .setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
                .replace(R.id.frame_layout_main, Fragment_profilo_dettaglio(utenteSeguito.id_utente))
                .addToBackStack(null)
                .commit()
    }

    /**
     * Blank or empty search text gives modifica = true; any typed term gives false. It must be
     * read before the text is cleared a few lines below. The school id comes from preferences, not
     * from scuola.
     */
    override fun UtenteSelezionatoListener(utenteSeguito: UtenteSeguito) {
        this.modifica = ricerca.text.isNullOrBlank()
        val dialogFragment = Fragment_aggiungi_membro_scuola(AppPreferences.id_scuola, utenteSeguito,this.modifica, this)
        dialogFragment.show(context.supportFragmentManager,"signature")
        ricerca.text.clear()
        ricerca.clearFocus()
        relativeLayout_ricerca.requestFocus()
    }

    /**
     * Confirms removal of a member and deletes it on the server. The list position is computed
     * before the dialog opens; indexOf yields -1 if the member is absent. For example, removing
     * the third of five members notifies position 2.
     */
    fun cancellaMembro(membro: Membro){
        //Posizione del membro nella lista
        val pos = this.scuola.membri_scuola.indexOf(membro)
        //Costruzione dialog
        val dialogView: View
        val builder: AlertDialog.Builder = AlertDialog.Builder(getContext()!!)
        val inflater: LayoutInflater = this.layoutInflater

        //Inflate layout
        dialogView = inflater.inflate(R.layout.fragment_dialog_custom, null)
        builder.setView(dialogView)

        //Crea e imposta background dialog
        val dialog = builder.create()
        dialog.show()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialogView.textView_titolo_dialog.text = context.getString(R.string.user_association)
        dialogView.text_view_msg_dialog.text = context.getString(R.string.delete_user_confirm)

        dialogView.button_confirm_dialog.setOnClickListener {
            val queryUrl = QueryUrl(TipoUrl.DELMEMBROSCUOLA)
            queryUrl.addParam("uid", AppPreferences.uid)
            queryUrl.addParam("token", AppPreferences.token)
            queryUrl.addParam("id_scuola", this.scuola.id)
            // The server identifies the member by firebase_uid.
            queryUrl.addParam("id_utente", membro.firebase_uid)
            val request = Request.Builder().method("POST", queryUrl.body.toRequestBody()).url(queryUrl.urlCompleto).build()
            OkHttpClient().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    context.runOnUiThread { Toast.makeText(context, R.string.request_error, Toast.LENGTH_SHORT).show() }
                }

                override fun onResponse(call: Call, response: Response) {
                    val esito = Gson().fromJson(response.body?.string(), Esito::class.java)
                    context.runOnUiThread {
                        // Any reply other than "1" only shows an error. The adapter is notified
                        // only when remove actually dropped the member, so an absent member (pos
                        // -1) never reaches notifyItemRemoved.
                        if (esito?.esito != "1") Toast.makeText(context, R.string.request_error, Toast.LENGTH_SHORT).show()
                        else if (scuola.membri_scuola.remove(membro))
                            recycler_view_dettaglio_scuola_membri.adapter?.notifyItemRemoved(pos)
                    }
                }
            })
            // The dialog closes at once. The outcome appears later as a toast or as the removal of
            // the row.
            dialog.dismiss()
        }

        dialogView.button_cancel_dialog.setOnClickListener {
            dialog.dismiss()
        }
    }

    /**
     * Required by ListenerType; it does nothing here.
     */
    override fun SpotMeteoListener(spot: Spot) {
    }

    /**
     * Required by ListenerType; it does nothing here.
     */
    override fun ScuolaListener(scuola: Scuola) {
    }

    //Chiamato dal dialog di aggiunta membro: ricarica la lista dei membri
    override fun onDataReceived(chiudi: Boolean) {
        // The chiudi flag is ignored; every call reloads the list from the server.
        this.getMembri()
    }


    /**
     * Applies the app's dialog style when the fragment is shown as a dialog.
     */
    override fun getTheme(): Int {
        return R.style.DialogTheme
    }


}
