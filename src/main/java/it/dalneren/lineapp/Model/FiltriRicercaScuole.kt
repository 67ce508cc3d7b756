/*
 * Keeps a search key and three lists of flag strings, joins each list with commas at fixed
 * indices, and tests whether all flags equal "0" or the key is empty.
 */
package it.dalneren.lineapp.Model

import java.util.ArrayList

class FiltriRicercaScuole(
    var chiave_ricerca: String,
    var tipologia: ArrayList<String>,
    var caratteristiche: ArrayList<String>,
    var attivita: ArrayList<String>
) {

    fun tipologiaInStringa(): String {
        return "" + tipologia[0] +","+ tipologia[1] +","+ tipologia[2]
    }

    fun caratteristicheInStringa(): String {
        return "" + caratteristiche[0] +","+ caratteristiche[1]
    }

    /**
     * Needs at least five entries, or an IndexOutOfBoundsException is thrown; entries past index 4
     * are ignored.
     */
    fun attivitaInStringa(): String {
        return "" + attivita[0] +","+ attivita[1]+","+ attivita[2]+","+ attivita[3]+","+ attivita[4]
    }

    /**
     * Only "0" counts as unset; an empty string in any list makes this false.
     */
    fun isEmpty(): Boolean {
        var Vuoto = tipologia[0] == "0" && tipologia[1] == "0" && tipologia[2] == "0";
        Vuoto = Vuoto && (caratteristiche[0] == "0") && (caratteristiche[1] == "0")
        Vuoto = Vuoto && attivita[0] == "0" && attivita[1] == "0" && attivita[2] == "0" && attivita[3] == "0" && attivita[4] == "0"
        return Vuoto

    }
    fun isEmptySearchString(): Boolean {
        return chiave_ricerca == ""
    }
}
