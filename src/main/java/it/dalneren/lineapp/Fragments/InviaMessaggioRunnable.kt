/*
 * Calls messaggioInviato on the main thread with the esito, where null means no answer.
 */
package it.dalneren.lineapp.Fragments

internal class InviaMessaggioRunnable(private val fragment: Fragment_profilo_dettaglio_contattaci, private val esito: String?) : Runnable {
    override fun run() {
        fragment.messaggioInviato(esito)
    }
}
