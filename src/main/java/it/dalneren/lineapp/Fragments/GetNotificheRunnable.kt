package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import it.dalneren.lineapp.Adapter.NotificaAdapter
import it.dalneren.lineapp.Model.NotificaCommunity
import it.dalneren.lineapp.Model.NotificheCommunity
import it.dalneren.lineapp.R

/**
 * Shows the loaded notifications (kept in Fragment_news.datiNotifiche), or the no-results text
 * when there are none; null (a failed request) shows the request-error toast.
 */
class GetNotificheRunnable(private val callback: GetNotificheCallback, private val notifiche: NotificheCommunity?) : Runnable {
    override fun run() {
        val fragment = callback.fragment
        val view = fragment.view ?: return
        view.findViewById<ProgressBar>(R.id.progress_bar_notifiche).visibility = View.GONE
        if (notifiche == null) {
            Toast.makeText(fragment.context, fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
            return
        }
        // a list the answer leaves out is null here
        val dati: List<NotificaCommunity>? = notifiche.dati
        val elenco: List<NotificaCommunity> = dati ?: ArrayList()
        notifiche.dati = elenco
        Fragment_news.datiNotifiche = notifiche
        fragment.adapter = NotificaAdapter(elenco, fragment)
        view.findViewById<RecyclerView>(R.id.recycler_view_notifiche).adapter = fragment.adapter
        view.findViewById<TextView>(R.id.textview_noresults_notifiche).visibility =
            if (elenco.isEmpty()) View.VISIBLE else View.GONE
    }
}
