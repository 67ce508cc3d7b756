/*
 * Shows a dialog where the user searches other users by name and then opens a profile, adds the
 * chosen user to a school, or adds them to a secret spot. A search-key press with at least three
 * characters calls cercaUtente. That method POSTs the query on an OkHttp background thread, parses
 * the JSON into UtentiSeguiti, and fills the list on the UI thread through UtenteAdapter. The
 * adapter reports taps back through the ListenerType methods, and UtenteSelezionatoListener
 * chooses between the school path and the spot path by checking id_spot. onAttach must run before
 * the view is built, because the listeners and network callbacks use the stored activity, and
 * utentiTrovati keeps the last result so a rebuilt view shows it again.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson

import it.dalneren.lineapp.Adapter.UtenteAdapter
import it.dalneren.lineapp.Interfacce.CallBackListenerAdd
import it.dalneren.lineapp.Interfacce.ListenerType
import it.dalneren.lineapp.Model.Scuola
import it.dalneren.lineapp.Model.Spot
import it.dalneren.lineapp.Model.UtenteSeguito
import it.dalneren.lineapp.Model.UtentiSeguiti
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import kotlinx.android.synthetic.main.fragment_profilo_cerca_utente.view.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import java.io.IOException

/**
 * When id_spot is null, scuola supplies the school id for the member screen, so it is needed on
 * that path. mostraAdd is passed to every adapter and also picks the placeholder text. callBack is
 * notified only after a spot member has been added.
 */
class Fragment_profilo_cerca_utente(var scuola:Scuola?,var id_spot:String?, var mostraAdd:Boolean,var callBack:CallBackListenerAdd?) : DialogFragment(), ListenerType {

    /**
     * Set in onAttach, and the cast there requires the host to be an AppCompatActivity. It
     * supplies the strings, the fragment manager and runOnUiThread for the network callbacks.
     */
    lateinit var context: AppCompatActivity
    /**
     * Written only on the UI thread after a successful search, and read when the view is rebuilt.
     */
    var utentiTrovati:UtentiSeguiti? = null
    var soloChiudi:Boolean = true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context as AppCompatActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view : View = inflater.inflate(R.layout.fragment_profilo_cerca_utente, container, false)
        // When the view is created again, for example after coming back from a profile opened from
        // this list, the previous results are shown again instead of an empty list.
        if(utentiTrovati!=null){
            view.recycler_view_cerca_utente.layoutManager = LinearLayoutManager(context)
            view.recycler_view_cerca_utente.adapter = UtenteAdapter(utentiTrovati!!.utenti,this,mostraAdd)
            view.recycler_view_cerca_utente.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        }


        // Pops the activity's top back-stack entry and also dismisses the dialog itself.
        view.image_button_indietro_cerca_utente.setOnClickListener {
            context.supportFragmentManager.popBackStack()
            dismiss()
        }

        // The cancel button appears once the field gains focus, and nothing in this listener hides
        // it again.
        view.ricerca.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                view.button_annulla_ricerca.visibility = TextView.VISIBLE
            }
        }

        // Moves focus to relativeLayout2 so the field stops editing, empties the text and restores
        // the placeholder. It then swaps in an adapter with an empty list so the old results
        // disappear from screen. utentiTrovati is left as it is, so a rebuilt view shows those
        // results again.
        view.button_annulla_ricerca.setOnClickListener{
            view.ricerca.clearFocus()
            view.relativeLayout2.requestFocus()
            view.ricerca.text=null
            view.textview_noresults_cerca_utente.visibility= TextView.VISIBLE
            if(mostraAdd){
                view.textview_noresults_cerca_utente.text=context.getString(R.string.add_user_secret_spot_text)
            }else
            {
                view.textview_noresults_cerca_utente.text=context.getString(R.string.search_user_text)
            }
            view.recycler_view_cerca_utente.layoutManager = LinearLayoutManager(context)
            view.recycler_view_cerca_utente.adapter = UtenteAdapter(listOf<UtenteSeguito>(),this,mostraAdd)
            view.recycler_view_cerca_utente.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            hideKeyboard(it)
        }

        // Unlike cancel, this clears only the text and the hint state and leaves the current
        // result list in place.
        view.button_cancella_testo_ricerca.setOnClickListener{
            view.ricerca.text=null
            view.button_cancella_testo_ricerca.visibility= ImageView.GONE
            view.button_annulla_ricerca.visibility= TextView.VISIBLE
            view.textview_noresults_cerca_utente.visibility= TextView.VISIBLE
            if(mostraAdd){
                view.textview_noresults_cerca_utente.text=context.getString(R.string.add_user_secret_spot_text)
            }else
            {
                view.textview_noresults_cerca_utente.text=context.getString(R.string.search_user_text)
            }


        }

        view.ricerca.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Show the clear button only while there is text to clear
                if (!s.isNullOrEmpty()) {
                    view.button_cancella_testo_ricerca.visibility = ImageView.VISIBLE
                }
            }
        })

        // Reacts only to the IME search action. For example, "ab" has 2 characters, so the code
        // shows a toast and returns false. "abc" sends the request and returns true, which
        // consumes the action.
        view.ricerca.setOnEditorActionListener(object:TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                var RESULT: Boolean = false
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    if(view.ricerca.text.toString().length>=3) {
                        cercaUtente(view, view.ricerca.text.toString())
                        hideKeyboard(view.ricerca)
                        view.ricerca.clearFocus()
                        view.relativeLayout2.requestFocus()
                        RESULT=true;
                    }
                    else{
                        Toast.makeText(context,context.getString(R.string.enter_3_char),Toast.LENGTH_SHORT).show()
                        hideKeyboard(view)
                    }
                }
                return RESULT
            }
        })

        if(mostraAdd){
            view.textview_noresults_cerca_utente.text=context.getString(R.string.add_user_secret_spot_text)
        }else
        {
            view.textview_noresults_cerca_utente.text=context.getString(R.string.search_user_text)
        }


        return view
    }

    /**
     * Any view attached to the same window can supply the token, which is why both the button and
     * the field are passed in.
     */
    private fun hideKeyboard(view: View) {
        val imm = view.context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * QueryUrl collects uid, token and nome, and its body is sent as the POST payload to
     * urlCompleto. enqueue runs the callbacks off the main thread, so every view change has to be
     * posted back through runOnUiThread. A network failure is only printed, and the screen stays
     * as it was.
     */
    private fun cercaUtente(view:View,nome:String) {
        val url = QueryUrl(TipoUrl.CERCAUTENTE)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("nome", nome)

        val client = OkHttpClient()
        val requestBody: RequestBody = url.body.toRequestBody()
        val request: Request = Request.Builder()
            .method("POST", requestBody)
            .url(url.urlCompleto)
            .build()

        val call: Call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                // A missing body ends the callback with the screen unchanged. An empty body makes
                // Gson return null, which does the same, and so does an answer without the list of
                // users (an error, an error page).
                val body = response.body?.string() ?: return
                // Malformed JSON makes Gson throw, and the exception is turned into null so it
                // follows the same early return as an empty answer.
                val risultato = try {
                    Gson().fromJson(body, UtentiSeguiti::class.java)
                } catch (e: Exception) {
                    null
                }
                if (risultato?.utenti == null) return
                // The field and the list are updated together on the UI thread, so onCreateView
                // never sees a result that was not displayed.
                context.runOnUiThread {
                    utentiTrovati = risultato
                    view.textview_noresults_cerca_utente.visibility = TextView.GONE
                    view.recycler_view_cerca_utente.layoutManager = LinearLayoutManager(context)
                    view.recycler_view_cerca_utente.adapter = UtenteAdapter(risultato.utenti, this@Fragment_profilo_cerca_utente, mostraAdd)
                }
            }
        })
    }

    /**
     * Required by ListenerType, and this screen takes no action for it.
     */
    override fun ScuolaListener(scuola: Scuola) {

    }

    /**
     * Adds the profile on top of frame_layout_main with a back-stack entry, so pressing back
     * returns to this search.
     */
    override fun UtenteSeguitoListener(utenteSeguito: UtenteSeguito) {
        val newFragment: Fragment = Fragment_profilo_dettaglio(utenteSeguito.id_utente)
        val transaction = context.supportFragmentManager.beginTransaction()
        transaction
            .add(R.id.frame_layout_main, newFragment).addToBackStack(null).commit()
    }

    /**
     * Required by ListenerType, and this screen takes no action for it.
     */
    override fun SpotMeteoListener(spot: Spot) {

    }

    /**
     * With no spot id, the code opens the school member screen with slide animations and a
     * back-stack entry. With a spot id, it sends the request that adds the selected user to that
     * spot.
     */
    override fun UtenteSelezionatoListener(utenteSeguito: UtenteSeguito) {
        if(id_spot==null){
            val newFragment: Fragment = Fragment_aggiungi_membro_scuola(scuola!!.id,utenteSeguito,false,null)
            val transaction = context.supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(
                R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit
            )
            transaction
                .add(R.id.frame_layout_main, newFragment).addToBackStack(null).commit()
        }else if(id_spot!=null){
            addMembroSecretSpot(utenteSeguito.id_utente)
        }
    }

    /**
     * id_spot must be non-null here. The response is closed without reading its body, so any HTTP
     * answer, including an error status, notifies callBack with false and dismisses the dialog.
     * Only a network failure leaves the dialog open.
     */
    fun  addMembroSecretSpot(id:String){
        val url = QueryUrl(TipoUrl.SETMEMBROSECRETSPOT)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("id_spot", this.id_spot!!)
        url.addParam("uid_membro", id)

        val client = OkHttpClient()
        val requestBody: RequestBody = url.body.toRequestBody()
        val request: Request = Request.Builder()
            .method("POST", requestBody)
            .url(url.urlCompleto)
            .build()

        val call: Call = client.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
                context.runOnUiThread {
                    // The spot screen counts the new member among its followers.
                    callBack?.onDataReceived(false)
                    dismiss()
                }
            }
        })
    }

    /**
     * DialogFragment applies this style when it creates the dialog window.
     */
    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

}
