package it.dalneren.lineapp.Fragments

import android.widget.Toast

import it.dalneren.lineapp.Model.Bacheca
import it.dalneren.lineapp.Model.Commenti
import it.dalneren.lineapp.Model.Commento
import it.dalneren.lineapp.Model.Segnalazione
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.Apri

/**
 * Opens the comment screen of the notification's post, report or forecast, from the element the
 * answer carries (bacheca[0] or segnalazione[0]). No answer, or no element (e.g. it was deleted),
 * shows the request-error toast.
 */
class ApriNotificaRunnable(private val callback: ApriNotificaCallback, private val commenti: Commenti?) : Runnable {
    override fun run() {
        val fragment = callback.fragment
        val context = fragment.context
        // lists the answer leaves out are null here
        val elencoBacheca: List<Bacheca>? = commenti?.bacheca
        val elencoSegnalazioni: List<Segnalazione>? = commenti?.segnalazione
        val elencoCommenti: List<Commento>? = commenti?.commenti
        val bacheca = elencoBacheca?.firstOrNull()
        val segnalazione = elencoSegnalazioni?.firstOrNull()
        val schermata = when {
            commenti == null -> null
            callback.tipo == 1 && bacheca != null -> Fragment_commento_generico(commenti, bacheca, null)
            callback.tipo == 2 && segnalazione != null -> Fragment_commento_segnalazione(commenti, segnalazione, null)
            callback.tipo == 3 && segnalazione != null -> Fragment_commento_previsione(commenti, segnalazione, null)
            else -> null
        }
        if (schermata == null) {
            Toast.makeText(context, context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
            return
        }
        if (elencoCommenti == null) commenti?.commenti = ArrayList()
        Apri(context).commit(schermata, R.id.frame_layout_main)
    }
}
