/*
 * Shows the user's notifications and reacts to taps on them. caricaNotifiche sends GETNOTIFICHE
 * once the view exists, and GetNotificheCallback handles the answer. onNotificaReceived is called
 * for a tapped row: it first marks the row read through segnaLetta, then opens the linked screen
 * according to the tipo group. Read state lives in the list held by Fragment_news.datiNotifiche,
 * which segnaLetta edits in place and this fragment's adapter redraws. Post, report and forecast
 * taps go through apriCommenti, which fetches the comments before ApriNotificaCallback takes over.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import it.dalneren.lineapp.Adapter.NotificaAdapter
import it.dalneren.lineapp.Interfacce.CallBackNotifica
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.Apri
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.util.TimeZone

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The notifications tab of Fragment_news: the user's notifications (GETNOTIFICHE) in a
 * NotificaAdapter, unread ones highlighted. A tap marks the notification read (SETNOTIFICALETTA)
 * and opens what it is about.
 */
class Fragment_news_notifiche : Fragment(), CallBackNotifica {

    /**
     * The groups share no number, so the order of the checks in onNotificaReceived does not change
     * which branch runs.
     */
    companion object {
        // tipo_notifica groups, as NotificaAdapter hands them on (the id is the post's id for the
        // post, report and forecast groups): a post, a comment on it or a like to that comment
        val TIPI_POST = listOf(1, 4, 6, 7, 18, 19, 20)
        val TIPI_SEGNALAZIONE = listOf(10, 13, 14)
        val TIPI_PREVISIONE = listOf(15, 16, 17)
        val TIPI_UTENTE = listOf(5, 8, 9)
        val TIPI_SPOT = listOf(11, 21, 23, 24, 25, 26, 27)
        const val TIPO_COMUNICAZIONE = 28
    }

    /**
     * Set in onAttach; the cast fails unless the host is an AppCompatActivity.
     */
    lateinit var context: AppCompatActivity
    /**
     * Null until a list is shown; while it is null, segnaLetta still updates the data but skips
     * the redraw.
     */
    var adapter: NotificaAdapter? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context as AppCompatActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_news_notifiche, container, false)
        view.findViewById<RecyclerView>(R.id.recycler_view_notifiche).layoutManager = LinearLayoutManager(context)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs here and not in onCreateView because caricaNotifiche reaches the progress bar
        // through requireView, which throws before the view exists.
        caricaNotifiche()
    }

    fun caricaNotifiche() {
        requireView().findViewById<ProgressBar>(R.id.progress_bar_notifiche).visibility = View.VISIBLE
        val url = QueryUrl(TipoUrl.GETNOTIFICHE)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        // Whole hours east of UTC, by integer division of the millisecond offset: UTC+2 gives
        // 7200000 / 3600000 = 2, UTC+5:30 gives 19800000 / 3600000 = 5, and UTC-3:30 gives -3,
        // since the division truncates toward zero.
        url.addParam("fuso_orario", (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000).toString())
        val request = Request.Builder().method("POST", url.body.toRequestBody()).url(url.urlCompleto).build()
        OkHttpClient().newCall(request).enqueue(GetNotificheCallback(this))
    }

    override fun onNotificaReceived(tipo: Int, id: String, idNotifica: String) {
        segnaLetta(idNotifica)
        // A tipo in no group, such as 2 or 12, is still marked read but opens nothing.
        when {
            tipo in TIPI_POST -> apriCommenti(id, 1)
            tipo in TIPI_SEGNALAZIONE -> apriCommenti(id, 2)
            tipo in TIPI_PREVISIONE -> apriCommenti(id, 3)
            tipo in TIPI_UTENTE -> Apri(context).utente(id)
            tipo in TIPI_SPOT -> Apri(context).commit(Fragment_dettaglio_spot(id), R.id.frame_layout_main)
            tipo == TIPO_COMUNICAZIONE -> Fragment_notifica_comunicazione(id).show(context.supportFragmentManager, "comunicazione")
        }
    }

    /**
     * The row turns read at once; the server is told in the background.
     */
    private fun segnaLetta(idNotifica: String) {
        // The list index is used as the adapter position, so the right row is redrawn only while
        // the adapter shows this same list in the same order; a row already read is left
        // untouched.
        Fragment_news.datiNotifiche?.dati?.forEachIndexed { indice, notifica ->
            if (notifica.id_notifica == idNotifica && notifica.flag_letto != "1") {
                notifica.flag_letto = "1"
                adapter?.notifyItemChanged(indice)
            }
        }
        // Sent even when the row was already read or the shared list is null.
        val url = QueryUrl(TipoUrl.SETNOTIFICALETTA)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("id_notifica", idNotifica)
        val request = Request.Builder().method("POST", url.body.toRequestBody()).url(url.urlCompleto).build()
        OkHttpClient().newCall(request).enqueue(SetNotificaLettaCallback())
    }

    /**
     * Loads the comments of a post (tipo 1), report (2) or forecast (3) and opens its comment
     * screen, as the community feed does.
     */
    private fun apriCommenti(id: String, tipo: Int) {
        // Any tipo other than 1 or 2 falls to the forecast route; tipo is also passed on to
        // ApriNotificaCallback.
        val url = when (tipo) {
            1 -> QueryUrl(TipoUrl.GETCOMMENTIPOSTBACHECASPOT).also { it.addParam("id_post", id) }
            2 -> QueryUrl(TipoUrl.GETCOMMENTISEGNALAZIONE).also { it.addParam("id_segnalazione", id) }
            else -> QueryUrl(TipoUrl.GETCOMMENTIPREVISIONE).also { it.addParam("id_previsione", id) }
        }
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        // Same whole-hour offset as in caricaNotifiche.
        url.addParam("fuso_orario", (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000).toString())
        val request = Request.Builder().method("POST", url.body.toRequestBody()).url(url.urlCompleto).build()
        OkHttpClient().newCall(request).enqueue(ApriNotificaCallback(this, tipo))
    }
}
