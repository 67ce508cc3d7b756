package it.dalneren.lineapp.Fragments

import android.widget.Toast

import it.dalneren.lineapp.Model.UtentiSeguiti
import it.dalneren.lineapp.R

/**
 * Fills the users list; with no answer (network error or unreadable body) shows the error toast
 * and an empty list.
 */
internal class ListaUtentiResponseRunnable(private val fragment: Fragment_lista_utenti, private val dati: UtentiSeguiti?) : Runnable {
    override fun run() {
        if (!fragment.isAdded) return
        if (dati == null) {
            Toast.makeText(fragment.context, fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
            fragment.setView(listOf())
        } else {
            fragment.setView(dati.utenti ?: listOf())
        }
    }
}
