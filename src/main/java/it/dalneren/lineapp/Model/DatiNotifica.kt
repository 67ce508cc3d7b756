/*
 * Pairs a String esito with one Notifica.
 */
package it.dalneren.lineapp.Model

class DatiNotifica(
    var esito: String,
    var dati   : Notifica


)
{
    /**
     * Prints esito and only the onda_surfabile field of dati.
     */
    override fun toString(): String {
        return "esito -> "+this.esito+" onda -> "+this.dati.onda_surfabile
    }
}
