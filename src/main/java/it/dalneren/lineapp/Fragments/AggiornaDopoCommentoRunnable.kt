package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import it.dalneren.lineapp.R

/**
 * Runs on the main thread after a comment was sent (differenzaCommenti 1), edited (0) or deleted
 * (-1) from the post or forecast comment screen. A failure only hides the spinner and shows a
 * toast, so the typed text stays for another try. A success resets the input (not on a delete,
 * which comes from the popup) and reloads the comments. The post screen keeps its own count; the
 * forecast screen counts the reloaded list.
 */
class AggiornaDopoCommentoRunnable(
    private val fragment: Fragment,
    private val view: View,
    private val riuscito: Boolean,
    private val differenzaCommenti: Int
) : Runnable {
    override fun run() {
        view.findViewById<ProgressBar>(R.id.progress_bar_invia_commento)?.visibility = View.GONE
        if (!riuscito) {
            Toast.makeText(view.context, view.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
            return
        }
        if (fragment is Fragment_commento_generico) {
            fragment.postCorrente?.let {
                it.numero_commenti = it.numero_commenti + differenzaCommenti
                view.findViewById<TextView>(R.id.text_view_numero_commenti).text = it.numero_commenti.toString()
            }
            if (differenzaCommenti >= 0) {
                val testo = view.findViewById<EditText>(R.id.edit_text_testo_commento_generale)
                testo.text.clear()
                testo.clearFocus()
                view.findViewById<ImageButton>(R.id.button_invia_commento_generico).visibility = View.GONE
                view.findViewById<ImageButton>(R.id.button_annulla_commento_generico).visibility = View.GONE
                fragment.hideKeyboard(view)
            }
            fragment.caricaCommenti()
        }
        if (fragment is Fragment_commento_previsione) {
            if (differenzaCommenti >= 0) {
                val testo = view.findViewById<EditText>(R.id.edit_text_testo_commento_previsione)
                testo.text.clear()
                testo.clearFocus()
                view.findViewById<ImageButton>(R.id.button_invia_commento_previsione).visibility = View.GONE
                fragment.hideKeyboard(view)
            }
            fragment.caricaCommenti(view)
        }
    }
}
