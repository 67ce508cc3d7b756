package it.dalneren.lineapp.Fragments

import android.widget.Toast

import it.dalneren.lineapp.Model.Brevetti
import it.dalneren.lineapp.R

/**
 * esito "0" means no certificates; no answer at all shows the error toast.
 */
internal class GetBrevettiRunnable(private val fragment: Fragment_brevetti, private val brevetti: Brevetti?) : Runnable {
    override fun run() {
        if (!fragment.isAdded) return
        if (brevetti == null) {
            Toast.makeText(fragment.context, fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
        }
        fragment.setView(if (brevetti?.esito == "1") brevetti.dati else null)
    }
}
