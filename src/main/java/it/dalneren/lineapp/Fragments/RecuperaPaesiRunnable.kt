package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import it.dalneren.lineapp.Adapter.PaesiAdapter
import it.dalneren.lineapp.Model.DatiPaesi
import it.dalneren.lineapp.Model.Paese
import it.dalneren.lineapp.R

/**
 * Shows the current country and fills the spinner. Its first row is a "choose" placeholder, which
 * onItemSelected skips (the spinner selects it by itself when filled). Tapping the country opens
 * the spinner.
 */
internal class RecuperaPaesiRunnable(private val callback: RecuperaPaesiCallback, private val dati: DatiPaesi?) : Runnable {
    override fun run() {
        val fragment = callback.fragment
        if (!fragment.isAdded) return
        val view = callback.view
        val nazione = view.findViewById<TextView>(R.id.edit_text_edit_nazione)
        nazione.text = fragment.nazione
        if (dati?.dati == null) {
            Toast.makeText(callback.context, callback.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
            return
        }
        val paesi = mutableListOf(Paese("", callback.context.getString(R.string.choose_country), ""))
        paesi.addAll(dati.dati)
        val spinner = view.findViewById<Spinner>(R.id.spinner_edit_paese)
        spinner.adapter = PaesiAdapter(callback.context, paesi)
        nazione.setOnClickListener {
            spinner.visibility = View.VISIBLE
            spinner.performClick()
        }
    }
}
