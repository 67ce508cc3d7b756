// Part of the backend stand-in (see StubServer.kt): the spot routes. Spots near a location or followed, one spot by
// id, text search grouped by place, filters, forecasts (from Meteo.kt), adding, editing and deleting spots, members
// of secret spots and a school's home spot.
package stubs.server

import com.google.gson.JsonObject
import stubs.server.Archivio.Companion.lista
import stubs.server.Archivio.Companion.testo
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.acos
import kotlin.math.sin
import kotlin.math.tan

/** id_spot as the app sends it: "3", or raw [3] / ["3"] when one spot is asked for. */
private fun idSpot(r: Richiesta): String {
    val v = r.parametri.get("id_spot") ?: return ""
    return if (v.isJsonArray) v.asJsonArray.firstOrNull()?.asString ?: "" else r.testo("id_spot")
}

/** A secret spot is seen only by its owner and its members. */
private fun Archivio.visibile(spot: JsonObject, uid: String): Boolean {
    if (testo(spot, "is_locked") != "1") return true
    val idUtente = utentePerUid(uid)?.let { testo(it, "id_utente") } ?: return false
    return testo(spot, "id_utente_owner") == idUtente ||
        filtra("membri_spot", "id_spot", testo(spot, "id")).any { testo(it, "id_utente") == idUtente }
}

/** The search filters of the list: empty or unset fields filter nothing. */
private fun passaFiltri(spot: JsonObject, r: Richiesta): Boolean {
    val onda = testo(spot, "meteo_altezza_onda").toDoubleOrNull() ?: 0.0
    val ok = when (r.testo("onda_surfabile")) {
        "0" -> onda < 1
        "1" -> onda in 1.0..2.0
        "2" -> onda > 2
        else -> true
    }
    val surf = r.testo("surfability").toIntOrNull()
    val tipo = listOf("beach", "point", "reef", "river").getOrNull(r.testo("tipo_spot").toIntOrNull() ?: -1)
    val fondali = r.testo("tipo_fondale").split(",").zip(listOf("Sabbia", "Roccia", "Corallo")).filter { it.first == "1" }.map { it.second }
    val diff = r.testo("diff_spot").toIntOrNull()
    return ok && (surf == null || testo(spot, "giudizio") == (surf + 1).toString()) &&
        (tipo == null || testo(spot, "tipologia").lowercase().startsWith(tipo)) &&
        (fondali.isEmpty() || fondali.any { testo(spot, "bottom_types").split(",").contains(it) }) &&
        (diff == null || testo(spot, "experience_id") == (diff + 1).toString())
}

/** The spots of a list request: near the location within km ("vicini") or followed ("preferiti"), filtered. */
private fun Archivio.elenco(r: Richiesta): List<JsonObject> {
    val uid = r.testo("uid")
    val location = r.testo("location")
    val km = r.testo("km").toDoubleOrNull() ?: Double.MAX_VALUE
    return tutti("spot").filter { visibile(it, uid) && passaFiltri(it, r) }
        .filter { if (r.testo("preset") == "preferiti") seguito(uid, "spot", testo(it, "id")) else (distanza(location, it).toDoubleOrNull() ?: 0.0) <= km }
        .map { vistaSpot(it, uid, location) }
        .sortedBy { testo(it, "distanza").toDoubleOrNull() ?: 0.0 }
}

fun registraRotteSpot(server: StubServer) {
    val a = server.archivio

    // one spot (id_spot given) as RicercaSpot, else a list as Dati
    server.rotta("queryspot") { r ->
        val id = idSpot(r)
        if (id.isNotEmpty()) {
            val spot = a.trova("spot", "id", id) ?: return@rotta esito("0")
            return@rotta esito("1").apply { add("dati", a.vistaSpot(spot, r.testo("uid"), r.testo("location"))) }
        }
        val spots = lista(a.elenco(r))
        // no spot near (filters too strict) is a failed search; an empty followed list is an answer
        esito(if (spots.size() == 0 && r.testo("preset") != "preferiti") "0" else "1").apply { add("dati", spots); add("spots", spots) }
    }

    // text search on name and place, grouped by region and country (DatiRicerca: locale[i] heads spots[i])
    server.rotta("ricercaspot") { r ->
        val cerca = r.testo("ricerca").trim().lowercase()
        val trovati = a.elenco(r).filter { s ->
            listOf("nome", "subregion", "region", "country").any { testo(s, it).lowercase().contains(cerca) }
        }
        val gruppi = trovati.groupBy { testo(it, "region") + ", " + testo(it, "country") }
        JsonObject().apply {
            addProperty("esito", "1")
            add("sections", lista(gruppi.keys.map { com.google.gson.JsonPrimitive(it) }))
            add("locale", lista(gruppi.keys.map { com.google.gson.JsonPrimitive(it) }))
            add("spots", lista(gruppi.values.map { lista(it) }))
            add("mappa", lista(trovati))
            addProperty("zoom", 5)
            addProperty("latitudine_center", trovati.map { testo(it, "latitudine").toDouble() }.average().takeIf { !it.isNaN() } ?: 0.0)
            addProperty("longitudine_center", trovati.map { testo(it, "longitudine").toDouble() }.average().takeIf { !it.isNaN() } ?: 0.0)
        }
    }

    // the forecast of the spot: 7 days from today in the caller's time zone, 8 bands of 3 hours, tides
    server.rotta("getmeteobyspotid") { r ->
        val spot = a.trova("spot", "id", r.testo("id_spot")) ?: return@rotta esito("0", "spot sconosciuto")
        val utente = a.utentePerUid(r.testo("uid"))
        val config = a.tutti("configurazione").first()
        val um = { campo: String -> utente?.let { testo(it, campo) }.orEmpty().ifBlank { testo(config, campo) } }
        val oggi = LocalDate.now(ZoneOffset.ofHours(r.testo("fuso_orario").toIntOrNull() ?: 0))
        val giorni = (0 until 7).map { i ->
            val giorno = oggi.plusDays(i.toLong())
            val fasce = (0 until 8).map { f ->
                val c = Meteo.condizioni(spot, giorno, f * 3)
                val min = testo(spot, "onda_surfabile_min").toDoubleOrNull() ?: 0.0
                val piatto = c.altezzaOnda < min
                JsonObject().apply {
                    addProperty("fascia", f)
                    addProperty("temperatura", c.temperatura.toString() + um("um_temp"))
                    addProperty("vento_speed", c.velocitaVento.toString() + um("um_vento"))
                    addProperty("vento_dir", bussola(c.direzioneVento))
                    addProperty("mareggiata_altezza_m", c.altezzaOnda.toString() + um("um_onde"))
                    addProperty("mareggiata_direzione", bussola(c.direzioneOnda))
                    addProperty("mareggiata_periodo", c.periodo.toString())
                    addProperty("temp_acqua", (Meteo.condizioni(spot, giorno, 12).temperatura - 2).toString() + um("um_temp"))
                    addProperty("weather_code", c.meteo.toString())
                    addProperty("surfabile_min", if (piatto) "0" else String.format(Locale.US, "%.1f", c.altezzaOnda * 0.8))
                    addProperty("surfabile_max", if (piatto) "0" else String.format(Locale.US, "%.1f", c.altezzaOnda * 1.2))
                    addProperty("giudizio", c.surfability)
                    addProperty("gust", (c.velocitaVento * 13 / 10).toString() + um("um_vento"))
                }
            }
            val (alba, tramonto) = sole(testo(spot, "latitudine").toDouble(), testo(spot, "longitudine").toDouble(), giorno, r.testo("fuso_orario").toIntOrNull() ?: 0)
            JsonObject().apply {
                addProperty("data", giorno.format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ITALIAN)))
                addProperty("alba", alba)
                addProperty("tramonto", tramonto)
                add("fasce", lista(fasce))
                add("maree", lista(Meteo.maree(spot, giorno).map { (ora, altezza) ->
                    JsonObject().apply {
                        addProperty("altezza", altezza.toString()); addProperty("orario", ora); addProperty("tipo", if (altezza > 0) "alta" else "bassa")
                    }
                }))
            }
        }
        JsonObject().apply { addProperty("esito", 1); addProperty("reason", ""); add("meteo", lista(giorni)) }
    }

    // add, edit (owner only), delete (owner only): EsitoAddSpot {esito: 1, id}
    server.rotta("setspot") { r ->
        val autore = a.utentePerUid(r.testo("uid")) ?: return@rotta JsonObject().apply { addProperty("esito", 0); addProperty("id", "") }
        val spot = JsonObject().apply { addProperty("id_utente_owner", testo(autore, "id_utente")) }
        datiSpot(a, spot, r)
        a.aggiungi("spot", spot)
        JsonObject().apply { addProperty("esito", 1); addProperty("id", testo(spot, "id")) }
    }
    server.rotta("modspot") { r ->
        val spot = mioSpot(a, r) ?: return@rotta JsonObject().apply { addProperty("esito", 0); addProperty("id", r.testo("id_spot")) }
        datiSpot(a, spot, r)
        JsonObject().apply { addProperty("esito", 1); addProperty("id", testo(spot, "id")) }
    }
    server.rotta("delspot") { r ->
        val spot = mioSpot(a, r) ?: return@rotta JsonObject().apply { addProperty("esito", 0); addProperty("id", r.testo("id_spot")) }
        a.tutti("spot").remove(spot)
        a.tutti("preferiti").removeIf { testo(it, "tipo") == "spot" && testo(it, "id") == testo(spot, "id") }
        JsonObject().apply { addProperty("esito", 1); addProperty("id", testo(spot, "id")) }
    }

    // a member of a secret spot (uid_membro is the id_utente) sees it and follows it
    server.rotta("setmembrosecretspot") { r ->
        val spot = a.trova("spot", "id", r.testo("id_spot")) ?: return@rotta esito("0")
        val membro = a.utenteDa(r.testo("uid_membro")) ?: return@rotta esito("0")
        val idUtente = testo(membro, "id_utente")
        if (a.filtra("membri_spot", "id_spot", testo(spot, "id")).none { testo(it, "id_utente") == idUtente })
            a.tutti("membri_spot").add(JsonObject().apply { addProperty("id_spot", testo(spot, "id")); addProperty("id_utente", idUtente) })
        if (!a.seguito(testo(membro, "uid"), "spot", testo(spot, "id")))
            a.tutti("preferiti").add(JsonObject().apply { addProperty("uid", testo(membro, "uid")); addProperty("tipo", "spot"); addProperty("id", testo(spot, "id")) })
        esito("1")
    }

    // the media of a report for the media viewer: {status:"ok", galleria:[{gallery:[Foto]}]}
    server.rotta("getsegnalazionedettaglio") { r ->
        val s = a.trova("segnalazioni", "id_segnalazione", r.testo("id_segnalazione"))
            ?: return@rotta JsonObject().apply { addProperty("status", "errore"); addProperty("errore", "-1") }
        val video = testo(s, "video")
        val media = if (video.isEmpty() && testo(s, "foto").isEmpty()) emptyList() else listOf(JsonObject().apply {
            val anteprima = if (video.isEmpty()) testo(s, "foto") else testo(s, "thumb_video")
            for (k in listOf("50", "150")) addProperty(k, anteprima)
            addProperty("750", if (video.isEmpty()) testo(s, "foto") else anteprima)
            addProperty("video", video)
            addProperty("ordine", 0)
        })
        JsonObject().apply { addProperty("status", "ok"); add("galleria", lista(listOf(JsonObject().apply { add("gallery", lista(media)) }))) }
    }

    // the school's home spot: set to this spot, or cleared when it already is (the school's owner only)
    server.rotta("sethomespotscuola") { r ->
        val scuola = a.trova("scuole", "id", r.testo("id_scuola")) ?: return@rotta esito("0")
        if (a.trova("spot", "id", r.testo("id_spot")) == null) return@rotta esito("0")
        val idUtente = a.utentePerUid(r.testo("uid"))?.let { testo(it, "id_utente") }
        if (idUtente == null || testo(scuola, "id_utente_owner") != idUtente) return@rotta esito("0")
        scuola.addProperty("id_home_spot", if (testo(scuola, "id_home_spot") == r.testo("id_spot")) "" else r.testo("id_spot"))
        esito("1")
    }
}

private fun mioSpot(a: Archivio, r: Richiesta): JsonObject? {
    val idUtente = a.utentePerUid(r.testo("uid"))?.let { testo(it, "id_utente") } ?: return null
    return a.trova("spot", "id", r.testo("id_spot"))?.takeIf { testo(it, "id_utente_owner") == idUtente }
}

/** Writes the add/edit form into the spot: codes and flags become the labels the app shows. */
private fun datiSpot(a: Archivio, spot: JsonObject, r: Richiesta) {
    fun oggetto(nome: String): JsonObject = r.parametri.get(nome)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
    fun scelti(o: JsonObject) = o.entrySet().filter { it.value.asString == "true" }.map { it.key }
    val posizione = oggetto("posizione")
    spot.addProperty("nome", r.testo("nome"))
    spot.addProperty("latitudine", testo(posizione, "latitudine"))
    spot.addProperty("longitudine", testo(posizione, "longitudine"))
    // the place: that of the nearest stored spot
    val vicino = a.tutti("spot").filter { it !== spot }.minByOrNull { distanza(testo(posizione, "latitudine") + "," + testo(posizione, "longitudine"), it).toDoubleOrNull() ?: Double.MAX_VALUE }
    for (campo in listOf("country", "region", "subregion")) spot.addProperty(campo, vicino?.let { testo(it, campo) } ?: "")
    spot.addProperty("tipologia", mapOf("1" to "Beach Break", "2" to "Point Break", "3" to "Reef", "4" to "Rivermouth")[r.testo("tipologiaSpot")] ?: "")
    spot.addProperty("bottom_types", listOf("corallo" to "Corallo", "roccia" to "Roccia", "sabbia" to "Sabbia")
        .filter { scelti(oggetto("tipoFondale")).contains(it.first) }.joinToString(",") { it.second })
    val rosa = listOf("N" to "N", "NE" to "NE", "E" to "E", "SE" to "SE", "S" to "S", "SO" to "SW", "O" to "W", "NO" to "NW")
    spot.addProperty("dir_mareggiata", rosa.filter { scelti(oggetto("dirMare")).contains(it.first) }.joinToString(",") { it.second })
    spot.addProperty("dir_vento", rosa.filter { scelti(oggetto("dirVento")).contains(it.first) }.joinToString(",") { it.second })
    spot.addProperty("tipo_onda", mapOf("1" to "Destra", "2" to "Sinistra", "3" to "Destra e Sinistra")[r.testo("tipologiaOnda")] ?: "")
    spot.addProperty("experience_id", listOf("principiante", "intermedio", "avanzato", "tutti").indexOfFirst { scelti(oggetto("livelloDiff")).contains(it) }
        .let { if (it < 0) "" else (it + 1).toString() })
    spot.addProperty("is_locked", if (r.testo("secretSpot") == "true") "1" else "0")
    for ((campo, valore) in listOf("onda_surfabile_min" to "0.5", "onda_surfabile_max" to "2.5", "webcam" to null, "logo" to "", "logo_scuola" to "",
            "flag_scuola" to "0", "richieste_segnalazioni" to "0"))
        if (!spot.has(campo)) spot.addProperty(campo, valore)
    for (campo in listOf("flag_federazione", "flag_adaptive")) if (!spot.has(campo)) spot.addProperty(campo, 0)
    // today's midday conditions from the forecast source
    val c = Meteo.condizioni(spot, LocalDate.now(), 12)
    spot.addProperty("meteo_altezza_onda", c.altezzaOnda.toString())
    spot.addProperty("giudizio", c.surfability.toString())
    spot.addProperty("rating", c.surfability.toString())
}

private fun bussola(gradi: Int) = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")[((gradi + 22) % 360) / 45]

/** Sunrise and sunset ("H:mm") at the place on the day, in the caller's time zone. */
private fun sole(lat: Double, lng: Double, giorno: LocalDate, fuso: Int): Pair<String, String> {
    val declinazione = Math.toRadians(23.44) * sin(2 * Math.PI * (284 + giorno.dayOfYear) / 365.0)
    val arco = Math.toDegrees(acos((-tan(Math.toRadians(lat)) * tan(declinazione)).coerceIn(-1.0, 1.0))) / 15
    val mezzogiorno = 12 - lng / 15 + fuso
    fun ora(h: Double) = (h * 60).toInt().let { "" + it / 60 + ":" + (it % 60).toString().padStart(2, '0') }
    return Pair(ora(mezzogiorno - arco), ora(mezzogiorno + arco))
}
