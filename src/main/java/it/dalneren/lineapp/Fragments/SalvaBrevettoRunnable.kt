/*
 * Passes the save outcome to the patent screen, unless it is no longer added.
 */
package it.dalneren.lineapp.Fragments

internal class SalvaBrevettoRunnable(private val fragment: Fragment_brevetti_dettaglio, private val esito: String?) : Runnable {
    override fun run() {
        if (!fragment.isAdded) return
        fragment.brevettoSalvato(esito)
    }
}
