package it.dalneren.lineapp.Fragments

import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import it.dalneren.lineapp.Model.Commenti
import it.dalneren.lineapp.Model.Commento
import it.dalneren.lineapp.R

/**
 * Shows the loaded comments of the forecast screen: reversed as in onCreateView, put into the
 * screen's adapter, which is attached here (the screen leaves its list without one). Layout, held
 * back since onCreateView, is released, and the comment count becomes the number of comments.
 */
class CaricaCommentiPrevisioneRunnable(
    private val callback: CaricaCommentiPrevisioneCallback,
    private val commenti: Commenti?
) : Runnable {
    override fun run() {
        val fragment = callback.fragment
        val view = callback.view
        val nuoviCommenti: MutableList<Commento>? = commenti?.commenti
        if (nuoviCommenti == null) {
            Toast.makeText(view.context, view.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
            return
        }
        fragment.commenti.commenti = nuoviCommenti.asReversed()
        fragment.adapter.update(fragment.commenti.commenti)

        val recycler = view.findViewById<RecyclerView>(R.id.recycler_view_commenti_previsione)
        if (recycler.adapter == null) recycler.adapter = fragment.adapter
        recycler.suppressLayout(false)

        fragment.segnalazione.numero_commenti = fragment.adapter.itemCount
        view.findViewById<TextView>(R.id.text_view_numero_commenti_previsione).text = fragment.segnalazione.numero_commenti.toString()
    }
}
