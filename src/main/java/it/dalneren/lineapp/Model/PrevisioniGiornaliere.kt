/*
 * A data class whose only reassignable field is maree; data, alba, tramonto and fasce are fixed.
 */
package it.dalneren.lineapp.Model

data class PrevisioniGiornaliere(
        val data: String,
        val alba: String,
        val tramonto: String,
        val fasce: List<Fascia>,
        var maree: List<Marea>
)
