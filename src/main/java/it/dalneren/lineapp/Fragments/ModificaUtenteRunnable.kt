package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences

/**
 * On esito "1" the edited fields are copied into the user, the profile screen reloads through the
 * callback and the edit screen closes; otherwise it stays open with an error toast.
 */
internal class ModificaUtenteRunnable(private val fragment: Fragment_edit_profilo, private val esito: String?) : Runnable {
    override fun run() {
        if (!fragment.isAdded) return
        fragment.requireView().findViewById<ProgressBar>(R.id.progress_bar_update_profilo).visibility = View.GONE
        if (esito == "1") {
            fragment.updateDatiUtente()
            AppPreferences.nome_utente = fragment.utente.nome + " " + fragment.utente.cognome
            Toast.makeText(fragment.context, fragment.context.getString(R.string.profilo_salvato), Toast.LENGTH_SHORT).show()
            fragment.callBack.onProfiloReceived(fragment.utente)
            fragment.dismiss()
        } else {
            Toast.makeText(fragment.context, fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
        }
    }
}
