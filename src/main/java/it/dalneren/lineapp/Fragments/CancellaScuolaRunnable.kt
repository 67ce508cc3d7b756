package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import it.dalneren.lineapp.Model.Esito
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences

/**
 * On esito "1" the user no longer owns a school: the stored school is forgotten, the form closes
 * and the deleted school's page, which lies under it, is left. Otherwise (or with no answer, esito
 * null) the wait layout goes and the request error is shown.
 */
class CancellaScuolaRunnable(private val callback: CancellaScuolaCallback, private val esito: Esito?) : Runnable {
    override fun run() {
        val fragment = callback.fragment
        if (esito?.esito == "1") {
            AppPreferences.id_scuola = ""
            AppPreferences.nome_scuola = ""
            AppPreferences.logo_scuola = ""
            Fragment_attivita.datiScuole = null
            val manager = fragment.context.supportFragmentManager
            fragment.dismiss()
            if (manager.findFragmentById(R.id.frame_layout_main) is fragment_dettaglio_scuola)
                manager.popBackStack()
            Toast.makeText(fragment.context, fragment.context.getString(R.string.school_deleted), Toast.LENGTH_SHORT).show()
        } else {
            fragment.view?.findViewById<LinearLayout>(R.id.layout_please_wait)?.visibility = View.GONE
            Toast.makeText(fragment.context, fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
        }
    }
}
