package it.dalneren.lineapp.Model

import org.json.JSONObject

class FiltriRicerca(
    var onda_surfabile: String,
    var surfabilita: String,
    var tipologia_spot: String,
    var tipologia_fondale: Array<String>,
    var difficolta_spot: String,
    var chiave_ricerca: String
) {

    /**
     * Starts with a comma, so the result only fits appended after other key/value pairs inside a
     * JSON object. The search text is quoted and escaped, so that quotes or backslashes in it
     * cannot break the JSON.
     */
    fun creaStringa(): String {
        return ", \"onda_surfabile\" : \"" +onda_surfabile+
                "\", \"surfability\" : \"" +surfabilita+
                "\", \"tipo_spot\" : \""+tipologia_spot+
                "\", \"tipo_fondale\" : \""+ tipologia_fondale[0] +","+ tipologia_fondale[1] +","+ tipologia_fondale[2] +"\""+
                ", \"diff_spot\" : \""+ difficolta_spot +"\""+
                ", \"ricerca\" :"+" "+JSONObject.quote(chiave_ricerca)+" "+" "

    }

    /**
     * Needs at least three entries; e.g. ["1","0","1"] gives "1,0,1".
     */
    fun tipo_fondale(): String {
        return "" + tipologia_fondale[0] +","+ tipologia_fondale[1] +","+ tipologia_fondale[2]
    }

    /**
     * Fondale flags count as unset when "0"; the other filters when "".
     */
    fun isEmpty(): Boolean {
        var Vuoto = onda_surfabile == "" && surfabilita =="" && tipologia_spot == "";
        Vuoto = Vuoto && (tipologia_fondale[0] == "0") && (tipologia_fondale[1] == "0") && (tipologia_fondale[2] == "0")
        Vuoto = Vuoto && difficolta_spot == ""
        return Vuoto

    }
    fun isEmptySearchString(): Boolean {
        return chiave_ricerca == "0"
    }
}
