/*
 * Pairs a uid with its DatiUtente and an Int tipo, compared by all three as a data class.
 */
package it.dalneren.lineapp.Fragments

import it.dalneren.lineapp.Model.DatiUtente

data class DatiUtenteVisualizzato(var uid:String,
                                  var dati:DatiUtente,
                                  var tipo: Int)
