/*
 * Pairs an integer time with a type string as one result.
 */
package it.dalneren.lineapp.UtilityClass

class EsitoCalcolo(var tempo: Int, var tipo: String) {
}
