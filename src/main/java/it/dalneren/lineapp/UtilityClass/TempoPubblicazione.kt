/*
 * Describes how long ago a "yyyy-M-dd H:mm:ss" timestamp was. calcola subtracts the parsed time
 * from now and picks the largest whole unit, giving EsitoCalcolo a floored count and a letter
 * code.
 */
package it.dalneren.lineapp.UtilityClass

import java.util.Date

object TempoPubblicazione {

    var TAG = "TEMPO_PUBBLICAZIONE"

    fun calcola(dataTempo: String): EsitoCalcolo {

        val format = java.text.SimpleDateFormat("yyyy-M-dd H:mm:ss")
        // Formatting and reparsing drops the current milliseconds, so both times have the
        // pattern's one-second precision.
        val adesso = format.parse(format.format(Date()))
        val d = format.parse(dataTempo)
        val diff = adesso.time - d.time

        // Example: 90 minutes ago floors to 1 hour, giving (1, "h").
        return if (toOre(diff) < 1) {
            if (toMinuti(diff) < 1)
                EsitoCalcolo(0, "a")
            else
                EsitoCalcolo(toMinuti(diff), "m")
        } else if (toOre(diff) < 24) {
            EsitoCalcolo(toOre(diff), "h")
        } else if (toGiorni(diff) < 7) {
            EsitoCalcolo(toGiorni(diff), "d")
        } else {
            EsitoCalcolo(toSettimane(diff), "w")
        }
    }

    private fun toMinuti(tempo: Long): Int {
        return (tempo / 60000).toInt()
    }

    private fun toOre(tempo: Long): Int {
        return (tempo / 3600000).toInt()
    }

    private fun toGiorni(tempo: Long): Int {
        return (tempo / 86400000).toInt()
    }

    private fun toSettimane(tempo: Long): Int {
        return (tempo / 604800000).toInt()
    }

}
