package it.dalneren.lineapp.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import it.dalneren.lineapp.Adapter.UtenteAdapter
import it.dalneren.lineapp.Interfacce.ListenerType
import it.dalneren.lineapp.Model.Scuola
import it.dalneren.lineapp.Model.Spot
import it.dalneren.lineapp.Model.UtenteSeguito
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.Apri
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A list of users, opened by Apri.like. tipo: 1 the users that user id follows, 2 the followers of
 * user id, 3 the followers of spot or school id (segreto 1 for a secret spot), 4 the users who
 * liked post id, 5 the users who liked report or forecast id. A row opens that user's profile.
 */
class Fragment_lista_utenti(var tipo: Int, var id: String, var segreto: Int) : Fragment(), ListenerType {

    lateinit var context: AppCompatActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context as AppCompatActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_lista_utenti, container, false)

        rootView.findViewById<TextView>(R.id.text_view_titolo_lista_utenti).text = when (tipo) {
            1 -> context.getString(R.string.lista_utenti_seguiti)
            2, 3 -> context.getString(R.string.lista_utenti_followers)
            else -> context.getString(R.string.lista_utenti_like)
        }
        rootView.findViewById<ImageButton>(R.id.image_button_indietro_lista_utenti).setOnClickListener {
            context.supportFragmentManager.popBackStack()
        }
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recycler_view_lista_utenti)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        // A report's likes are asked first as a report; ListaUtentiCallback asks again as a
        // forecast when the server knows no report with this id.
        getUtenti(when (tipo) {
            1 -> TipoUrl.GETFOLLOWINGUTENTE
            2 -> TipoUrl.GETFOLLOWERSUTENTE
            3 -> TipoUrl.GETFOLLOWERS
            4 -> TipoUrl.GETLIKEPOSTBACHECA
            else -> TipoUrl.GETLIKESEGNALAZIONE
        })
        return rootView
    }

    /**
     * Sends the list request for this screen's id, with the parameter name the route expects.
     */
    fun getUtenti(tipoUrl: TipoUrl) {
        val url = QueryUrl(tipoUrl)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        when (tipoUrl) {
            TipoUrl.GETFOLLOWERS -> {
                url.addParam("id_spot", id)
                url.addParam("segreto", segreto.toString())
            }
            TipoUrl.GETLIKEPOSTBACHECA -> url.addParam("id_post", id)
            TipoUrl.GETLIKESEGNALAZIONE -> url.addParam("id_segnalazione", id)
            TipoUrl.GETLIKEPREVISIONE -> url.addParam("id_previsione", id)
            else -> url.addParam("id_utente", id)
        }

        val request = Request.Builder().method("POST", url.body.toRequestBody()).url(url.urlCompleto).build()
        OkHttpClient().newCall(request).enqueue(ListaUtentiCallback(this, tipoUrl))
    }

    /**
     * Shows the users, or the empty text when there are none. Runs on the main thread.
     */
    fun setView(utenti: List<UtenteSeguito>) {
        val rootView = view ?: return
        rootView.findViewById<ProgressBar>(R.id.progress_bar_lista_utenti).visibility = View.GONE
        rootView.findViewById<TextView>(R.id.textview_noresults_lista_utenti).visibility =
            if (utenti.isEmpty()) View.VISIBLE else View.GONE
        rootView.findViewById<RecyclerView>(R.id.recycler_view_lista_utenti).adapter = UtenteAdapter(utenti, this, false)
    }

    override fun UtenteSeguitoListener(u: UtenteSeguito) {
        Apri(context).utente(u.id_utente)
    }

    override fun ScuolaListener(scuola: Scuola) {

    }

    override fun UtenteSelezionatoListener(u: UtenteSeguito) {

    }

    override fun SpotMeteoListener(spot: Spot) {

    }
}
