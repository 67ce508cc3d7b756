package it.dalneren.lineapp.Fragments

import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import it.dalneren.lineapp.Model.EsitoAddScuola
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences

/**
 * On esito "1" the user now owns the new school: it is stored in AppPreferences, the form closes
 * and the school's page opens. Otherwise the wait layout goes and the button works again.
 */
class SalvaScuolaRunnable(private val callback: salvaScuolaCallback, private val esito: EsitoAddScuola?) : Runnable {
    override fun run() {
        val fragment = callback.fragment
        callback.pulsanti.progress(false, "")
        if (!fragment.isAdded) return
        if (esito?.esito == "1" && !esito.id.isNullOrBlank()) {
            AppPreferences.id_scuola = esito.id
            AppPreferences.nome_scuola =
                fragment.requireView().findViewById<EditText>(R.id.edit_text_nome_scuola).text.toString()
            Fragment_attivita.datiScuole = null
            fragment.dismiss()
            fragment.getScuola(esito.id)
        } else {
            val button = fragment.requireView().findViewById<Button>(R.id.button_aggiungi_scuola)
            button.isEnabled = true
            button.isClickable = true
            Toast.makeText(fragment.context, fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
        }
    }
}
