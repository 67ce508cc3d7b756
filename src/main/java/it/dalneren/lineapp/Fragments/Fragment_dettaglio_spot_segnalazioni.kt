/*
 * Lists the surf reports and forecasts of one spot. Both kinds share the Segnalazione model and
 * are told apart by flag_previsione, which picks the endpoint and id parameter for comments and
 * deletion. getSegnalazioni posts GETSEGNALAZIONISPOT, and SegnalazioniSpotCallback passes the
 * result to mostraSegnalazioni or erroreRichiesta. Before another screen opens, the click handlers
 * store the row's position in indice and the item in segnalazioneCorrente. onDataReceived then
 * writes the changed item back into that row.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import it.dalneren.lineapp.Adapter.SegnalazioniAdapter
import it.dalneren.lineapp.Interfacce.CallBackListenerAddSegnalazione
import it.dalneren.lineapp.Interfacce.SegnalazioniClickListener
import it.dalneren.lineapp.Model.Segnalazione
import it.dalneren.lineapp.Model.Spot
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

/**
 * The spot's reports tab: the surf reports and forecasts of the spot (GETSEGNALAZIONISPOT), newest
 * first, with their media, comments, likes, authors, and delete for one's own.
 */
class Fragment_dettaglio_spot_segnalazioni(var spot: Spot) : Fragment(), SegnalazioniClickListener,
    CallBackListenerAddSegnalazione {

    /**
     * Set in onAttach; the cast throws if the host is not an AppCompatActivity.
     */
    lateinit var context: AppCompatActivity
    /**
     * Mutable so a deletion can remove its row in place; replaced on every load.
     */
    var elencoSegnalazioni: MutableList<Segnalazione> = ArrayList()
    /**
     * Null until the first reply, which is why the calls on it use ?.
     */
    var adapter: SegnalazioniAdapter? = null
    /**
     * Fallback for onDataReceived when the returning screen passes null: the row is then redrawn
     * with the item as it was when opened.
     */
    var segnalazioneCorrente: Segnalazione? = null
    /**
     * Set to -1 by indexOf when the tapped item is no longer in the list; onDataReceived then
     * skips it.
     */
    var indice = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context as AppCompatActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_dettaglio_spot_segnalazioni, container, false)
        view.findViewById<RecyclerView>(R.id.recycler_view_segnalazioni_spot).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // The inflated view is passed along because getView is still null inside onCreateView.
        getSegnalazioni(view)
        return view
    }

    private fun getSegnalazioni(view: View) {
        // Starts from a loading state: no-results text hidden, progress bar shown.
        view.findViewById<TextView>(R.id.textview_noresults_segnalazioni_spot).visibility = View.GONE
        view.findViewById<ProgressBar>(R.id.progress_bar_segnalazioni_spot).visibility = View.VISIBLE
        // Whole hours of the standard offset, as every other request of the app sends them.
        val fusoOrario = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000)

        val url = QueryUrl(TipoUrl.GETSEGNALAZIONISPOT)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        // id_spot selects the spot; uid and token belong to the signed-in user.
        url.addParam("id_spot", spot.id)
        url.addParam("fuso_orario", fusoOrario.toString())
        val client = OkHttpClient()
        val request = Request.Builder().method("POST", url.body.toRequestBody()).url(url.urlCompleto).build()
        client.newCall(request).enqueue(SegnalazioniSpotCallback(this, view))
    }

    /**
     * Called on the main looper by SegnalazioniSpotCallback with the reports of the spot.
     */
    fun mostraSegnalazioni(view: View, segnalazioni: List<Segnalazione>?) {
        view.findViewById<ProgressBar>(R.id.progress_bar_segnalazioni_spot).visibility = View.GONE
        // toMutableList makes a copy, so removals here leave the callback's list untouched; null
        // becomes an empty list.
        elencoSegnalazioni = segnalazioni?.toMutableList() ?: ArrayList()
        // A new adapter is built on each load with this fragment as listener, so row taps reach
        // the overrides below.
        adapter = SegnalazioniAdapter(elencoSegnalazioni, this)
        view.findViewById<RecyclerView>(R.id.recycler_view_segnalazioni_spot).adapter = adapter
        if (elencoSegnalazioni.isEmpty())
            view.findViewById<TextView>(R.id.textview_noresults_segnalazioni_spot).visibility = View.VISIBLE
    }

    fun erroreRichiesta(view: View) {
        view.findViewById<ProgressBar>(R.id.progress_bar_segnalazioni_spot).visibility = View.GONE
        Toast.makeText(context, context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
    }

    override fun apriImmagine(segnalazione: Segnalazione) {
        // Both values are stored before the viewer opens, for use in onDataReceived.
        indice = elencoSegnalazioni.indexOf(segnalazione)
        segnalazioneCorrente = segnalazione
        // Here the report slots of the viewer are filled and the post slots are null, the reverse
        // of the board tab.
        val dialog = Fragment_dettaglio_spot_mostra_immagine_gallery(null, segnalazione, null, this, segnalazione.video)
        dialog.show(context.supportFragmentManager, "signature")
    }

    override fun apriCommenti(segnalazione: Segnalazione) {
        indice = elencoSegnalazioni.indexOf(segnalazione)
        segnalazioneCorrente = segnalazione
        // Integer division truncates toward zero; for example, UTC+5:30 is sent as 5.
        val fusoOrario = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000)
        // Reports use GETCOMMENTISEGNALAZIONE with id_segnalazione; forecasts GETCOMMENTIPREVISIONE
        // with the same id as id_previsione.
        val url: QueryUrl
        if (segnalazione.flag_previsione) {
            url = QueryUrl(TipoUrl.GETCOMMENTIPREVISIONE)
            url.addParam("id_previsione", segnalazione.id_segnalazione)
        } else {
            url = QueryUrl(TipoUrl.GETCOMMENTISEGNALAZIONE)
            url.addParam("id_segnalazione", segnalazione.id_segnalazione)
        }
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("fuso_orario", fusoOrario.toString())
        val client = OkHttpClient()
        val request = Request.Builder().method("POST", url.body.toRequestBody()).url(url.urlCompleto).build()
        // The same flag picks the comment screen: Fragment_commento_previsione for a forecast,
        // Fragment_commento_segnalazione for a report. Each gets this fragment as listener.
        client.newCall(request).enqueue(CommentiSpotCallback(this) { commenti ->
            val schermata = if (segnalazione.flag_previsione) Fragment_commento_previsione(commenti, segnalazione, this)
            else Fragment_commento_segnalazione(commenti, segnalazione, this)
            Apri(context).commit(schermata, R.id.frame_layout_main)
        })
    }

    override fun apriProfilo(segnalazione: Segnalazione) {
        // A report published as a school opens the school, any other its author.
        val idScuola = segnalazione.pubblicacome_id_scuola
        // Blank, "0" and the text "null" all count as no school, so such a report opens the author
        // by id_utente.
        if (!idScuola.isNullOrBlank() && idScuola != "0" && idScuola != "null") Apri(context).scuola(idScuola)
        else Apri(context).utente(segnalazione.id_utente)
    }

    override fun apriLike(segnalazione: Segnalazione) {
        Apri(context).like(5, segnalazione.id_segnalazione)
    }

    /**
     * Title, message and endpoint all follow flag_previsione, so forecasts and reports get their
     * own texts and delete calls.
     */
    override fun cancellaSegnalazione(segnalazione: Segnalazione) {
        val builder = AlertDialog.Builder(context)
        val viewDialog = layoutInflater.inflate(R.layout.fragment_dialog_custom, null)
        builder.setView(viewDialog)
        val dialog = builder.create()
        dialog.show()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        viewDialog.findViewById<TextView>(R.id.textView_titolo_dialog).text =
            context.getString(if (segnalazione.flag_previsione) R.string.delete_forecast else R.string.delete_surf_report)
        viewDialog.findViewById<TextView>(R.id.text_view_msg_dialog).text =
            context.getString(if (segnalazione.flag_previsione) R.string.delete_forecast_confirm else R.string.delete_surf_report_confirm)
        viewDialog.findViewById<Button>(R.id.button_cancel_dialog).setOnClickListener { dialog.dismiss() }
        // Runs only on confirm; the dialog stays open until the reply arrives.
        viewDialog.findViewById<Button>(R.id.button_confirm_dialog).setOnClickListener {
            val url: QueryUrl
            if (segnalazione.flag_previsione) {
                url = QueryUrl(TipoUrl.DELPREVISIONE)
                url.addParam("id_previsione", segnalazione.id_segnalazione)
            } else {
                url = QueryUrl(TipoUrl.DELSEGNALAZIONE)
                url.addParam("id_segnalazione", segnalazione.id_segnalazione)
            }
            url.addParam("uid", AppPreferences.uid)
            url.addParam("token", AppPreferences.token)
            val client = OkHttpClient()
            val request = Request.Builder().method("POST", url.body.toRequestBody()).url(url.urlCompleto).build()
            // OkHttp calls back on its own thread, so all UI work is posted to the main looper.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // Success is judged by the HTTP status alone. The body is closed unread to
                    // release the connection.
                    val riuscita = response.isSuccessful
                    response.close()
                    Handler(Looper.getMainLooper()).post {
                        dialog.dismiss()
                        if (!riuscita) {
                            Toast.makeText(context, context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
                        } else {
                            // The position is looked up again instead of using indice, which other
                            // taps may have moved. An item already gone gives -1, and nothing is
                            // removed.
                            val posizione = elencoSegnalazioni.indexOf(segnalazione)
                            if (posizione >= 0) {
                                elencoSegnalazioni.removeAt(posizione)
                                adapter?.notifyItemRemoved(posizione)
                            }
                            // Deleting the last item shows the no-results text; view is null if
                            // the screen was left in the meantime.
                            if (elencoSegnalazioni.isEmpty())
                                view?.findViewById<TextView>(R.id.textview_noresults_segnalazioni_spot)?.visibility = View.VISIBLE
                        }
                    }
                }
            })
        }
    }

    override fun apriSpot(id: String) {
        // The reports are already those of this spot.
    }

    /**
     * Back from the media viewer or the comment screen: the report, changed there (likes,
     * comments), is redrawn in its row.
     */
    override fun onDataReceived(segnalazione: Segnalazione?) {
        // Posted to the main looper so the list and the adapter change on the UI thread, whatever
        // thread calls this.
        Handler(Looper.getMainLooper()).post {
            // A null from the returning screen falls back to the item saved when it was opened, so
            // the row is still redrawn.
            val s = segnalazione ?: segnalazioneCorrente
            // Skipped when indice is -1 or past the end; for example, with three items, indice 2
            // replaces and rebinds the last row.
            if (s != null && indice in elencoSegnalazioni.indices) {
                elencoSegnalazioni[indice] = s
                adapter?.notifyItemChanged(indice)
            }
        }
    }
}
