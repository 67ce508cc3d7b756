/*
 * Shows one school's header (name, region, follow button, follower count) and loads its reports
 * and forecasts from the server into a list. Every server call follows the same pattern: a
 * QueryUrl carrying uid and token from AppPreferences, a POST of its body through a new
 * OkHttpClient, and an enqueued callback that receives this fragment. The list click handlers open
 * comments, likes, images and profiles. Before opening, they record the clicked item and its
 * position in segnalazioneCorrente and indice. onDataReceived later uses those two fields to
 * replace and redraw that row. Deletion asks for confirmation in a custom dialog and removes the
 * item locally only after the server returns 200.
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
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import it.dalneren.lineapp.Adapter.SegnalazioniAdapter
import it.dalneren.lineapp.Interfacce.CallBackListenerAddSegnalazione
import it.dalneren.lineapp.Interfacce.SegnalazioniClickListener
import it.dalneren.lineapp.Model.Scuola
import it.dalneren.lineapp.Model.Segnalazione
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.Apri
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.IOException
import java.util.TimeZone

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class Fragment_dettaglio_scuola_meteo(var scuola: Scuola) : Fragment(), SegnalazioniClickListener,
    CallBackListenerAddSegnalazione {

    /**
     * Set in onAttach, so it is only usable after the fragment is attached; the cast fails for any
     * host that is not an AppCompatActivity.
     */
    lateinit var context: AppCompatActivity
    /**
     * Starts from the school's count_preferiti when the view is built.
     */
    var numeroFollower = 0
    lateinit var adapter: SegnalazioniAdapter
    lateinit var elencoPrevisioni: MutableList<Segnalazione>
    /**
     * Position in elencoPrevisioni of the last item opened; paired with segnalazioneCorrente for
     * onDataReceived.
     */
    var indice= 0
    var segnalazioneCorrente: Segnalazione? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context =context as AppCompatActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {


        val view = inflater.inflate(R.layout.fragment_dettaglio_scuola_meteo, container, false)
        view.findViewById<TextView>(R.id.text_view_nome_scuola_surfreport).text = scuola.nome
        view.findViewById<TextView>(R.id.text_view_regione_scuola_surfreport).text =
            scuola.region+ ", "+ scuola.subregion
        // The tag stores the follow state as "1" or "0" on the button itself, next to the matching
        // background and label.
        if (scuola.flag_preferito.toBoolean()) {
            view.findViewById<Button>(R.id.button_follow_surfreport_scuola).setBackgroundResource(R.drawable.btn_following)
            view.findViewById<Button>(R.id.button_follow_surfreport_scuola).text = "Following"
            view.findViewById<Button>(R.id.button_follow_surfreport_scuola).tag = "1"
        } else {
            view.findViewById<Button>(R.id.button_follow_surfreport_scuola).setBackgroundResource(R.drawable.btn_follow)
            view.findViewById<Button>(R.id.button_follow_surfreport_scuola).text = "Follow"
            view.findViewById<Button>(R.id.button_follow_surfreport_scuola).tag = "0"
        }
        view.findViewById<TextView>(R.id.text_view_numero_follower_surfreport_scuola).text =
            scuola.count_preferiti.toString() + " followers"
        numeroFollower = scuola.count_preferiti
        // The reports request starts before the click listeners are set; its reply arrives
        // asynchronously.
        getMeteoScuola(scuola.id, view)
        view.findViewById<Button>(R.id.button_follow_surfreport_scuola).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // v is the clicked button, and View.findViewById returns the view itself when its
                // own id matches, so this passes the same button.
                segui(scuola.id, v!!.findViewById(R.id.button_follow_surfreport_scuola))
            }
        })
        view.findViewById<TextView>(R.id.text_view_numero_follower_surfreport_scuola).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                getFollowersScuola(scuola.id)
            }

        })
        return view
    }

    private fun segui(idScuola: String, button: Button) {

        val url = QueryUrl(TipoUrl.SETPREFERITO)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("id_spot", idScuola)
        val urlCompleto = url.urlCompleto
        val body= url.body
        val client = OkHttpClient()
        val requestBody= body.toRequestBody()
        val request= Request.Builder().method("POST",requestBody).url(urlCompleto)
            .build()
        val callSegui= client.newCall(request)
        // The button goes to SeguiCallback along with the fragment.
        callSegui.enqueue(SeguiCallback(this, button))
    }

    private fun getFollowersScuola(idScuola: String) {

        val apri = Apri(context)
        apri.like(3, idScuola )

    }

    private fun getMeteoScuola(idScuola: String, view: View) {
        // Hides the empty-state text and shows the spinner before the request goes out.
        view.findViewById<TextView>(R.id.textview_noresults_surfreport_scuola).visibility= View.GONE
        view.findViewById<ProgressBar>(R.id.progress_bar_scuola_segnalazioni).visibility= View.VISIBLE
        val tz = TimeZone.getDefault()
        // Whole hours from the offset in force now, daylight saving included; integer division
        // truncates toward zero, so +5:30 (19,800,000 ms) sends 5 and -3:30 sends -3.
        val fusoOrario = tz.getOffset(System.currentTimeMillis()) / (60 * 60 * 1000)

        //request elenco segnalazioni spot
        val url= QueryUrl(TipoUrl.GETSEGNALAZIONISPOT)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("id_spot",idScuola)
        url.addParam("fuso_orario",fusoOrario.toString())
        val urlCompleto = url.urlCompleto
        val body= url.body
        val client = OkHttpClient()
        val requestBody= body.toRequestBody()
        val request = Request.Builder().method("POST",body = requestBody).url(urlCompleto)
            .build()
        val call= client.newCall(request)
        // The inflated view goes to the callback along with the fragment.
        call.enqueue(MeteoScuolaCallback(this, view))
    }

    override fun apriCommenti(segnalazione: Segnalazione) {

        val tz = TimeZone.getDefault()
        val fusoOrario = tz.getOffset(System.currentTimeMillis())/(60 * 60 * 1000 )
        // This starts as the report-comments request; a forecast swaps in the forecast endpoint.
        // Both branches send segnalazione.id_segnalazione, and only the key name changes.
        var url: QueryUrl = QueryUrl(TipoUrl.GETCOMMENTISEGNALAZIONE)
        if (segnalazione.flag_previsione) {
            url = QueryUrl(TipoUrl.GETCOMMENTIPREVISIONE)
            url.addParam("id_previsione", segnalazione.id_segnalazione)
        } else {
            url.addParam("id_segnalazione", segnalazione.id_segnalazione)
        }
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token )
        // The offset is the same truncated whole-hour value as in getMeteoScuola.
        url.addParam("fuso_orario",fusoOrario.toString())
        val client = OkHttpClient()
        val body= url.body.toRequestBody()
        val request = Request.Builder().method("POST", body).url(url.urlCompleto).build()
        val call= client.newCall(request)
        // The callback carries this fragment and the report; ApriCommentiResponseRunnable and
        // ApriCommentiFailureRunnable read both from it.
        call.enqueue(ApriCommentiMeteoCallback(this, segnalazione))

    }

    override fun apriLike(segnalazione: Segnalazione) {
        val apri = Apri(context)
        // A forecast's likes are looked up by id_previsione, a report's by id_segnalazione.
        apri.like(5, if (segnalazione.flag_previsione) segnalazione.id_previsione else segnalazione.id_segnalazione)

    }

    override fun apriImmagine(segnalazione: Segnalazione) {
        // Recorded so that onDataReceived can put the item back at the same position.
        indice = elencoPrevisioni.indexOf(segnalazione)
        segnalazioneCorrente = segnalazione
        val fragment = Fragment_dettaglio_spot_mostra_immagine_gallery(
            null,
            segnalazioneCorrente!!,null,this, segnalazioneCorrente!!.video)
        fragment.show(context.supportFragmentManager, "signature")

    }

    override fun apriProfilo(segnalazione: Segnalazione) {
        // A report published as a school, meaning pubblicacome_id_scuola has non-blank text, opens
        // that school's profile. Otherwise the author's user profile opens. The school branch
        // therefore never passes null.
        if (segnalazione.pubblicacome_id_scuola.isNullOrBlank()) {
            apriProfiloUtente(segnalazione.id_utente)
        } else {
            apriProfiloScuola(segnalazione.pubblicacome_id_scuola)
        }
    }

    override fun cancellaSegnalazione(segnalazione: Segnalazione) {
        // Uses the Fragment's getContext(), which throws here if the fragment is detached.
        val builder = AlertDialog.Builder(getContext()!!)
        val viewDialog = layoutInflater.inflate(R.layout.fragment_dialog_custom, null)
        builder.setView(viewDialog)
        var dialog  = builder.create()
        dialog.show()
        // Called after show(), so the dialog window exists and only the inflated layout's own
        // background is drawn.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        viewDialog.findViewById<TextView>(R.id.textView_titolo_dialog).text =
            context.getString(R.string.delete_forecast)
        viewDialog.findViewById<TextView>(R.id.text_view_msg_dialog).text =
            context.getString(R.string.delete_forecast_confirm)

        viewDialog.findViewById<Button>(R.id.button_cancel_dialog).setOnClickListener( object: View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
        viewDialog.findViewById<Button>(R.id.button_confirm_dialog).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                //richiesta cancellazione segnalazione
                val url = QueryUrl(TipoUrl.DELSEGNALAZIONE)
                url.addParam("uid", AppPreferences.uid)
                url.addParam("token", AppPreferences.token)
                url.addParam("id_segnalazione", segnalazione.id_segnalazione )
                // Sent as the text "true" or "false".
                url.addParam("flag_previsione",segnalazione.flag_previsione.toString())
                val urlCompleto = url.urlCompleto
                val client = OkHttpClient()
                val body= url.body.toRequestBody()
                val request= Request.Builder().method("POST", body = body).url(urlCompleto).build()
                val callCancella= client.newCall(request)
                callCancella.enqueue(object: Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // OkHttp runs enqueue callbacks on a background thread, so the toast is
                        // posted to the main looper.
                        Handler(Looper.getMainLooper()).post(Runnable{
                            Toast.makeText(
                                context,
                                context.getString(R.string.request_error),
                                Toast.LENGTH_SHORT
                            ).show()
                        })
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Only 200 is handled. For any other code nothing happens, and the dialog
                        // stays open.
                        when (response.code) {
                            200-> {
                                //cancellazione eseguita
                                //cancella dalla lista
                                Handler(Looper.getMainLooper()).post(Runnable {
                                    dialog.dismiss()
                                    // remove returns false when the item is already gone, so the
                                    // adapter is only refreshed when the list really changed.
                                    if (elencoPrevisioni.remove(segnalazione)) {
                                        adapter.notifyDataSetChanged()
                                        // When the last item is deleted, the empty-state text
                                        // comes back.
                                        if (elencoPrevisioni.isEmpty()) {
                                            // The view is gone if the user left the tab before the
                                            // reply arrived.
                                            view?.findViewById<TextView>(R.id.textview_noresults_surfreport_scuola)?.visibility =
                                                View.VISIBLE
                                        }
                                    }
                                })

                            }
                        }
                    }

                })

            }

        })
    }

    private fun apriProfiloScuola(idScuola : String?) {
        val url = QueryUrl(TipoUrl.QUERYSCUOLE)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        // idScuola!! throws on null; apriProfilo only calls this with non-blank text.
        url.addParam("id_scuola", idScuola!!, false,true)
        val client = OkHttpClient()
        val body= url.body.toRequestBody()
        val request = Request.Builder().method("POST",body).url(url.urlCompleto).build()
        val call= client.newCall(request)
        call.enqueue(ApriProfiloScuolaCallback(this))

    }

    private fun apriProfiloUtente(idUtente: String?) {
        // Throws if the report has no id_utente.
        val dialog = Fragment_profilo_dettaglio(idUtente!!)
        dialog.show(context.supportFragmentManager,"signature")
    }

    /**
     * The argument is not used. The slot at indice receives segnalazioneCorrente, which is the
     * object set by apriImmagine or ApriCommentiResponseRunnable.
     */
    override fun onDataReceived(segnalazione: Segnalazione?) {
        if (elencoPrevisioni != null) {
            elencoPrevisioni!!.set(indice, segnalazioneCorrente!!)
            // notifyItemChanged with a null payload rebinds the whole row, and it is posted to the
            // main thread because callers may be on a background thread.
            Handler(Looper.getMainLooper()).post(Runnable {
                adapter.notifyItemChanged(
                    indice, null
                )
            })
        }
    }

    override fun apriSpot(id: String) {

    }
}
