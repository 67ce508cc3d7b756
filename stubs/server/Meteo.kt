// Part of the backend stand-in (see StubServer.kt): the forecast source. No weather service can be had here, so
// conditions are worked out from the spot's stored data (position, best swell and wind directions, surfable wave
// range), the day and the hour: smooth swell and wind cycles, and tides twice a day. The same spot, day and hour
// always give the same conditions.
package stubs.server

import com.google.gson.JsonObject
import stubs.server.Archivio.Companion.testo
import java.time.LocalDate
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

class Condizioni(
    val ora: Int,
    val altezzaOnda: Double,   // metres
    val periodo: Int,          // seconds
    val direzioneOnda: Int,    // degrees, where the swell comes from
    val velocitaVento: Int,    // km/h
    val direzioneVento: Int,   // degrees, where the wind comes from
    val temperatura: Int,      // °C
    val meteo: Int,            // 1 clear, 2 partly cloudy, 3 cloudy, 4 rain, 5 thunderstorm
    val surfability: Int       // 1 worst .. 5 best
)

object Meteo {
    private val bussola = mapOf("N" to 0, "NE" to 45, "E" to 90, "SE" to 135, "S" to 180, "SW" to 225, "W" to 270, "NW" to 315)

    private fun seme(spot: JsonObject) = (testo(spot, "id").hashCode() and 0xffff) / 65535.0

    fun condizioni(spot: JsonObject, giorno: LocalDate, ora: Int): Condizioni {
        val s = seme(spot)
        val t = giorno.toEpochDay() + ora / 24.0
        val mareggiate = testo(spot, "dir_mareggiata").split(",").mapNotNull { bussola[it.trim()] }.ifEmpty { listOf(270) }
        val ventiBuoni = testo(spot, "dir_vento").split(",").mapNotNull { bussola[it.trim()] }
        val onda = (1.2 + 0.9 * sin(2 * PI * (t / 5.3 + s)) + 0.3 * sin(2 * PI * (t / 1.7 + 2 * s))).coerceAtLeast(0.2)
        val dirOnda = (mareggiate[(t / 3).toInt().mod(mareggiate.size)] + (20 * sin(2 * PI * t / 2.9)).roundToInt()).mod(360)
        val vento = (12 + 10 * sin(2 * PI * (t / 3.1 + s)) + 4 * sin(2 * PI * ora / 24.0)).coerceAtLeast(0.0)
        val dirVento = ((t * 47 + s * 360).roundToInt()).mod(360)
        val temperatura = (14 + 5 * sin(2 * PI * (giorno.dayOfYear - 110) / 365.0) + 3 * sin(2 * PI * (ora - 9) / 24.0)).roundToInt()
        val nuvole = ((sin(2 * PI * (t / 4.3 + s)) + 1) * 2.5).toInt().coerceIn(0, 4) + 1
        val min = testo(spot, "onda_surfabile_min").toDoubleOrNull() ?: 0.5
        val max = testo(spot, "onda_surfabile_max").toDoubleOrNull() ?: 2.5
        var voto = if (onda in min..max) 3 else if (onda < min) 1 else 2
        if (ventiBuoni.any { angolo(it, dirVento) <= 45 }) voto++
        if (angolo(mareggiate.first(), dirOnda) <= 30 && onda in min..max) voto++
        if (vento > 25) voto--
        return Condizioni(ora, (onda * 10).roundToInt() / 10.0, (7 + 5 * (onda / 2.4)).roundToInt(), dirOnda, vento.roundToInt(),
            dirVento, temperatura, nuvole, voto.coerceIn(1, 5))
    }

    /** Tides of the day: four (hour "H:mm", height in metres), high and low in turn. */
    fun maree(spot: JsonObject, giorno: LocalDate): List<Pair<String, Double>> {
        val ritardo = ((giorno.toEpochDay() * 50 + seme(spot) * 720).toLong()).mod(745L)   // minutes, 12 h 25 m cycle
        return (0 until 4).map { i ->
            val minuti = (ritardo + i * 372).mod(1440L)
            val alta = i % 2 == 0
            Pair("" + minuti / 60 + ":" + (minuti % 60).toString().padStart(2, '0'), if (alta) 0.3 + 0.1 * seme(spot) else -0.2 - 0.1 * seme(spot))
        }.sortedBy { it.first.substringBefore(':').toInt() * 60 + it.first.substringAfter(':').toInt() }
    }

    private fun angolo(a: Int, b: Int): Int = abs(((a - b) % 360 + 540) % 360 - 180)
}
