/*
 * Pairs an esito string with a list of UtenteSeguito entries, both reassignable.
 */
package it.dalneren.lineapp.Model

class UtentiSeguiti(  var esito:String,   var utenti:List<UtenteSeguito>) {}
