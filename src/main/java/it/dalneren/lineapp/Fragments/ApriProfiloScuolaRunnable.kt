package it.dalneren.lineapp.Fragments

import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import it.dalneren.lineapp.MainActivity
import it.dalneren.lineapp.Model.RicercaSingolaScuola
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.Apri

/**
 * Opens the found school on its info tab; with no school found the request error is shown.
 */
class ApriProfiloScuolaRunnable(private val callback: ApriProfiloScuolaCallback, private val risultato: RicercaSingolaScuola?) : Runnable {
    override fun run() {
        val activity = callback.fragment.activity as? AppCompatActivity ?: return
        val scuola = risultato?.dati
        if (scuola == null) {
            Toast.makeText(activity, activity.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
            return
        }
        MainActivity.presetScuola = "scuola"
        Apri(activity).scuola(scuola.id)
    }
}
