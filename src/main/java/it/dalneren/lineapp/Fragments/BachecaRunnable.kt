package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import it.dalneren.lineapp.Adapter.BachecaAdapter
import it.dalneren.lineapp.Model.PostBacheca
import it.dalneren.lineapp.R

/**
 * Lists the school's board. elencoPost is the list of dati, so the indexes taken from either agree;
 * the adapter keeps its own copy, which setOldList/updateData rewrite.
 */
class BachecaRunnable(private val callback: BachecaCallback, private val dati: PostBacheca?) : Runnable {
    override fun run() {
        val fragment = callback.fragment
        val view = fragment.view ?: return
        view.findViewById<ProgressBar>(R.id.progressBar_bacheca_scuola).visibility = View.GONE
        if (dati == null) {
            Toast.makeText(fragment.context, fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
            return
        }
        fragment.dati = dati
        fragment.elencoPost = dati.bacheca
        fragment.adapter = BachecaAdapter(ArrayList(dati.bacheca), fragment)
        view.findViewById<RecyclerView>(R.id.recycler_view_bacheca_scuola).adapter = fragment.adapter
        view.findViewById<TextView>(R.id.textview_noresults_bacheca_scuola).visibility =
            if (dati.bacheca.isEmpty()) View.VISIBLE else View.GONE
    }
}
