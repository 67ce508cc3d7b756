// Part of the backend stand-in (see StubServer.kt): the dashboard (profile counters, followed spots' forecasts,
// nearby conditions, activities, sponsor, the user's school), its settings and questionnaire, the bell, the
// forecast detail of a spot, forecast alerts, and the resources near a location. Forecasts come from Meteo.
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import stubs.server.Archivio.Companion.lista
import stubs.server.Archivio.Companion.testo
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

private val CAMPI_SETTINGS = listOf("onde", "vento", "temp", "dist", "post_spot", "like_spot", "commenti_post", "like_post",
    "user_follow", "meteo_seguiti", "meteo_vicini")
private val CAMPI_DOMANDE = listOf("livello_surf", "stance", "tipo_spot", "tipo_onda", "tipo_tavola", "tipo_fondale",
    "num_surf_mese", "spot_preferito", "localita_preferita", "peso", "altezza", "anni")
private val SUFFISSI = mapOf("onde" to listOf(" mt", " ft"), "vento" to listOf(" km/h", " mi/h", " kn"),
    "temp" to listOf(" °C", " °F"), "dist" to listOf(" km", " mi"))

/** The user's dashboard record (settings, ordered spots, questionnaire, bell); made on first use. */
fun Archivio.dashboard(uid: String): JsonObject = trova("dashboard", "uid", uid) ?: aggiungi("dashboard", JsonObject().apply {
    addProperty("uid", uid)
    addProperty("campanella", "1")
    add("settings", JsonObject().apply { CAMPI_SETTINGS.forEach { addProperty(it, if (it in SUFFISSI) "0" else "1") } })
    add("spots", lista(filtra("preferiti", "uid", uid).filter { testo(it, "tipo") == "spot" }.take(5)
        .map { JsonObject().apply { addProperty("id_spot", testo(it, "id")) } }))
    add("questions", JsonObject().apply { CAMPI_DOMANDE.forEach { addProperty(it, "") } })
}, "uid")

/** Values in the user's units (the settings' codes). */
private class Unita(s: JsonObject) {
    val onde = testo(s, "onde"); val vento = testo(s, "vento"); val temp = testo(s, "temp")
    fun onda(m: Double) = String.format(Locale.US, "%.1f", if (onde == "1") m * 3.281 else m)
    fun velocita(kmh: Int) = (when (vento) { "1" -> kmh / 1.609; "2" -> kmh / 1.852; else -> kmh * 1.0 }).roundToInt().toString()
    fun gradi(c: Int) = (if (temp == "1") c * 9 / 5.0 + 32 else c * 1.0).roundToInt().toString()
    fun suffisso(campo: String, codice: String) = SUFFISSI[campo]!!.getOrElse(codice.toIntOrNull() ?: 0) { SUFFISSI[campo]!![0] }
}

private val ITALIANO = Locale.ITALIAN
private fun etichetta(giorno: LocalDate, oggi: LocalDate) = when (giorno) {
    oggi -> "Oggi"
    oggi.plusDays(1) -> "Domani"
    else -> giorno.format(DateTimeFormatter.ofPattern("EEE d", ITALIANO)).replaceFirstChar { it.uppercase() }
}

/** The day where the user is, from the whole-hour offset the app sends. */
private fun oggi(r: Richiesta): LocalDate = LocalDate.now(ZoneOffset.ofHours((r.testo("fuso_orario").toIntOrNull() ?: 0).coerceIn(-18, 18)))

private fun ora(minuti: Int) = "" + minuti / 60 + ":" + (minuti % 60).toString().padStart(2, '0')

/** An activity as Attivita reads it. */
private fun attivita(id: String, tipo: String, testo: String, avatar: String, datatempo: String, link: String = "") = JsonObject().apply {
    addProperty("id_comunicazione", "$tipo-$id"); addProperty("tipo", tipo); addProperty("id", id); addProperty("link", link)
    addProperty("testo", testo); addProperty("avatar", avatar); addProperty("datatempo", datatempo)
}

/** Latest activities for the user, newest first: posts, reports and forecasts where the user follows, and communications. */
private fun Archivio.attivitaUtente(uid: String): List<JsonObject> {
    val seguiti = filtra("preferiti", "uid", uid).map { testo(it, "id") }.toSet()
    fun chi(idUtente: String) = utente(idUtente)?.let { "<b>" + testo(it, "nome") + " " + testo(it, "cognome") + "</b>" } ?: ""
    fun dove(id: String) = "<b>" + (luogo(id)?.let { testo(it, "nome") } ?: "") + "</b>"
    fun avatar(idUtente: String) = utente(idUtente)?.let { testo(it, "immagine") } ?: ""
    val voci = tutti("post").filter { testo(it, "id_spot") in seguiti }.map {
        attivita(testo(it, "id"), "3", chi(testo(it, "id_utente_owner")) + " ha pubblicato un post a " + dove(testo(it, "id_spot")),
            avatar(testo(it, "id_utente_owner")), testo(it, "datatempo"))
    } + tutti("segnalazioni").filter { testo(it, "id_spot") in seguiti }.map {
        attivita(testo(it, "id_segnalazione"), "4", chi(testo(it, "id_utente")) + " ha inviato una segnalazione a " + dove(testo(it, "id_spot")),
            avatar(testo(it, "id_utente")), testo(it, "datatempo"))
    } + tutti("previsioni").filter { testo(it, "id_spot") in seguiti || testo(it, "id_scuola") in seguiti }.map {
        attivita(testo(it, "id_previsione"), "5", chi(testo(it, "id_utente")) + " ha pubblicato una previsione per " + dove(testo(it, "id_spot")),
            avatar(testo(it, "id_utente")), testo(it, "datatempo"))
    } + tutti("comunicazioni").filter { testo(it, "uid").let { u -> u.isEmpty() || u == uid } }.map {
        attivita(testo(it, "id"), testo(it, "tipo"), testo(it, "testo"), testo(it, "avatar"), testo(it, "datatempo"), testo(it, "link"))
            .apply { addProperty("id_comunicazione", testo(it, "id_comunicazione")) }
    }
    return voci.sortedByDescending { data(testo(it, "datatempo")) }
}

/** Forecast of one hour as Fascia reads it. */
private fun fascia(c: Condizioni, u: Unita) = JsonObject().apply {
    addProperty("fascia", c.ora)
    addProperty("temperatura", u.gradi(c.temperatura))
    addProperty("vento_speed", u.velocita(c.velocitaVento))
    addProperty("gust", u.velocita((c.velocitaVento * 1.4).roundToInt()))
    addProperty("vento_dir", Math.toRadians(c.direzioneVento.toDouble()).toFloat().toString())
    addProperty("mareggiata_altezza_m", u.onda(c.altezzaOnda))
    addProperty("mareggiata_direzione", Math.toRadians(c.direzioneOnda.toDouble()).toFloat().toString())
    addProperty("mareggiata_periodo", c.periodo.toString())
    addProperty("temp_acqua", u.gradi(c.temperatura - 2))
    addProperty("weather_code", c.meteo.toString())
    addProperty("surfabile_min", u.onda(c.altezzaOnda * 0.8))
    addProperty("surfabile_max", u.onda(c.altezzaOnda * 1.2))
    addProperty("giudizio", c.surfability)
}

/** Seven days of hourly forecasts and the tides of a spot, in the user's units (esito 0 where none can be made). */
fun dettaglioMeteo(a: Archivio, r: Richiesta): JsonObject {
    val spot = a.trova("spot", "id", r.testo("id_spot"))
    if (spot == null || testo(spot, "latitudine").isEmpty())
        return JsonObject().apply { addProperty("esito", 0); addProperty("reason", "nessuna previsione"); add("meteo", JsonArray()) }
    val unita = Unita(a.dashboard(r.testo("uid")).getAsJsonObject("settings"))
    val oggi = oggi(r)
    return JsonObject().apply {
        addProperty("esito", 1); addProperty("reason", "")
        add("meteo", lista((0L until 7L).map { n ->
            val giorno = oggi.plusDays(n)
            JsonObject().apply {
                addProperty("data", giorno.format(DateTimeFormatter.ofPattern("EEEE d MMMM", ITALIANO)).replaceFirstChar { it.uppercase() })
                // daylight from 9 h in winter to 15 h in summer, centred on 12:30
                val luce = (12 + 3 * kotlin.math.sin(2 * Math.PI * (giorno.dayOfYear - 80) / 365)) * 60
                addProperty("alba", ora((750 - luce / 2).roundToInt())); addProperty("tramonto", ora((750 + luce / 2).roundToInt()))
                add("fasce", lista((0..23).map { fascia(Meteo.condizioni(spot, giorno, it), unita) }))
                add("maree", lista(Meteo.maree(spot, giorno).map { (ora, m) ->
                    JsonObject().apply { addProperty("orario", ora); addProperty("altezza", unita.onda(m)); addProperty("tipo", if (m > 0) "alta" else "bassa") }
                }))
            }
        }))
    }
}

fun registraRotteDashboard(server: StubServer) {
    val a = server.archivio

    server.rotta("getdashboard") { r ->
        val uid = r.testo("uid")
        val u = a.utentePerUid(uid) ?: return@rotta esito("0")
        val d = a.dashboard(uid)
        val unita = Unita(d.getAsJsonObject("settings"))
        val idUtente = testo(u, "id_utente")
        val oggi = oggi(r)
        val domande = d.getAsJsonObject("questions")
        val profilo = JsonObject().apply {
            addProperty("nome", testo(u, "nome"))
            addProperty("foto_profilo", testo(u, "immagine"))
            addProperty("livello_surf", testo(u, "livello_surf"))
            addProperty("flag_coach", testo(u, "flag_coach"))
            addProperty("tipo_ambassador", testo(u, "tipo_ambassador").toIntOrNull() ?: 0)
            addProperty("segnalazioni", a.filtra("segnalazioni", "id_utente", idUtente).size.toString())
            addProperty("numero_previsioni", a.filtra("previsioni", "id_utente", idUtente).size.toString())
            addProperty("numero_followers", a.filtra("follow_utenti", "id_utente", idUtente).size.toString())
            addProperty("numero_following", a.filtra("follow_utenti", "uid", uid).size.toString())
            addProperty("flag_dashboard_campanella", testo(d, "campanella"))
            addProperty("setup", CAMPI_DOMANDE.count { testo(domande, it).isNotBlank() } * 100 / CAMPI_DOMANDE.size)
        }
        // each followed spot: five days of the surfable range (6-20) and the best surfability
        val spot = d.getAsJsonArray("spots").oggetti().mapNotNull { a.trova("spot", "id", testo(it, "id_spot")) }.map { s ->
            JsonObject().apply {
                addProperty("id", testo(s, "id")); addProperty("nome", testo(s, "nome"))
                add("meteo", lista((0L until 5L).map { n ->
                    val ore = (6..20 step 2).map { Meteo.condizioni(s, oggi.plusDays(n), it) }
                    JsonObject().apply {
                        addProperty("giorno", etichetta(oggi.plusDays(n), oggi))
                        addProperty("onda_surfabile_min", unita.onda(ore.minOf { it.altezzaOnda }))
                        addProperty("onda_surfabile_max", unita.onda(ore.maxOf { it.altezzaOnda }) + unita.suffisso("onde", unita.onde))
                        addProperty("surfability", ore.maxOf { it.surfability }.toString())
                    }
                }))
            }
        }
        // conditions at noon, for three days, at the spot nearest to the user
        val vicino = a.tutti("spot").filter { distanza(r.testo("location"), it).isNotEmpty() }
            .minByOrNull { distanza(r.testo("location"), it).toDouble() }
        val meteoVicino = if (vicino == null) emptyList() else (0L until 3L).map { n ->
            val c = Meteo.condizioni(vicino, oggi.plusDays(n), 12)
            JsonObject().apply {
                addProperty("giorno", etichetta(oggi.plusDays(n), oggi))
                addProperty("altezza_onda", unita.onda(c.altezzaOnda) + unita.suffisso("onde", unita.onde))
                addProperty("direzione_onda", Math.toRadians(c.direzioneOnda.toDouble()))
                addProperty("periodo", c.periodo.toString())
                addProperty("velocita_vento", unita.velocita(c.velocitaVento) + unita.suffisso("vento", unita.vento))
                addProperty("direzione_vento", Math.toRadians(c.direzioneVento.toDouble()))
            }
        }
        val config = a.tutti("configurazione").first()
        val sponsor = config.getAsJsonObject("sponsor")
        val generale = (a.tutti("generale").firstOrNull()?.deepCopy() ?: JsonObject()).apply {
            addProperty("banner", testo(sponsor, "link")); addProperty("banner_img", testo(sponsor, "logo"))
        }
        // the school the user runs
        val sc = a.filtra("scuole", "id_utente_owner", idUtente).firstOrNull()
        val scuola = JsonObject().apply {
            addProperty("id_scuola", sc?.let { testo(it, "id") } ?: "")
            for ((k, campo) in listOf("nome_scuola" to "nome_scuola", "logo_scuola" to "logo_scuola", "flag_federazione" to "flag_federazione",
                    "flag_adaptive" to "flag_adaptive", "country" to "country", "region" to "region", "subregion" to "subregion"))
                addProperty(k, sc?.let { testo(it, campo) } ?: "")
            addProperty("followers", sc?.let { s -> a.tutti("preferiti").count { testo(it, "tipo") == "scuola" && testo(it, "id") == testo(s, "id") }.toString() } ?: "")
        }
        JsonObject().apply {
            addProperty("esito", 1)
            add("profilo", profilo)
            add("spot", lista(spot))
            add("generale", generale)
            add("meteo_vicino", lista(meteoVicino))
            add("attivita", lista(a.attivitaUtente(uid)))
            add("scuola", scuola)
            addProperty("external_token", testo(u, "external_token"))
        }
    }

    server.rotta("getdashboardcomunicazioni") { r ->
        a.utentePerUid(r.testo("uid")) ?: return@rotta esito("0")
        esito("1").apply { add("attivita", lista(a.attivitaUtente(r.testo("uid")))) }
    }

    server.rotta("setpreferenzadashboardcomunicazione") { r ->
        a.utentePerUid(r.testo("uid")) ?: return@rotta esito("0")
        a.tutti("preferenze_comunicazioni").add(JsonObject().apply {
            addProperty("uid", r.testo("uid")); addProperty("id_comunicazione", r.testo("id_comunicazione")); addProperty("datatempo", adesso())
        })
        esito("1")
    }

    server.rotta("setdashboardcampanella") { r ->
        a.utentePerUid(r.testo("uid")) ?: return@rotta esito("0")
        a.dashboard(r.testo("uid")).addProperty("campanella", "0")
        esito("1")
    }

    server.rotta("getdashboardsetup") { r ->
        val u = a.utentePerUid(r.testo("uid")) ?: return@rotta esito("0")
        val d = a.dashboard(r.testo("uid"))
        esito("1").apply {
            add("settings", d.getAsJsonObject("settings").deepCopy().apply { addProperty("livello_surf", testo(u, "livello_surf")) })
            add("spots", lista(d.getAsJsonArray("spots").oggetti().mapNotNull { a.trova("spot", "id", testo(it, "id_spot")) }.map {
                JsonObject().apply { addProperty("nome_spot", testo(it, "nome")); addProperty("id_spot", testo(it, "id")) }
            }))
            add("questions", d.getAsJsonObject("questions").deepCopy())
        }
    }

    // settings and spots from the settings dialog, or the questionnaire alone: what is sent replaces what is kept
    server.rotta("setdashboardsetup") { r ->
        val u = a.utentePerUid(r.testo("uid")) ?: return@rotta esito("0")
        val d = a.dashboard(r.testo("uid"))
        val settings = r.parametri.get("settings")
        if (settings != null && settings.isJsonObject) {
            val s = d.getAsJsonObject("settings")
            for (campo in CAMPI_SETTINGS) testo(settings.asJsonObject, campo).takeIf { it.isNotEmpty() }?.let { s.addProperty(campo, it) }
            for ((campo, um) in listOf("onde" to "um_onde", "vento" to "um_vento", "temp" to "um_temp", "dist" to "um_distanza"))
                u.addProperty(um, Unita(s).suffisso(campo, testo(s, campo)))
        }
        val spots = r.parametri.get("spots")
        if (spots != null && spots.isJsonArray)
            d.add("spots", lista(spots.asJsonArray.oggetti().take(5).map { JsonObject().apply { addProperty("id_spot", testo(it, "id_spot")) } }))
        val domande = r.parametri.get("questions")
        if (domande != null && domande.isJsonObject) {
            d.add("questions", JsonObject().apply { CAMPI_DOMANDE.forEach { addProperty(it, testo(domande.asJsonObject, it)) } })
        }
        esito("1")
    }

    server.rotta("getdettaglimeteobyspotid") { r -> dettaglioMeteo(a, r) }

    server.rotta("getalertspot") { r ->
        val alert = a.tutti("alert").firstOrNull { testo(it, "uid") == r.testo("uid") && testo(it, "id_spot") == r.testo("id_spot") }
            ?: return@rotta esito("0")
        esito("1").apply { add("dati", alert.deepCopy()) }
    }

    server.rotta("setalertspot") { r ->
        a.utentePerUid(r.testo("uid")) ?: return@rotta esito("0")
        a.trova("spot", "id", r.testo("id_spot")) ?: return@rotta esito("0")
        val alert = a.tutti("alert").firstOrNull { testo(it, "uid") == r.testo("uid") && testo(it, "id_spot") == r.testo("id_spot") }
            ?: JsonObject().also { a.tutti("alert").add(it) }
        for (campo in listOf("uid", "id_spot", "onda_surfabile", "surfability", "vento_speed", "vento_dir", "swell_dir", "status"))
            alert.addProperty(campo, r.testo(campo))
        esito("1")
    }

    // the ten spots and schools nearest to the location
    server.rotta("getrisorsevicine") { r ->
        val uid = r.testo("uid")
        val luoghi = a.tutti("spot").map { a.vistaSpot(it, uid, r.testo("location")) }
            .filter { testo(it, "is_locked") != "1" || testo(it, "flag_owner") == "true" } +
            a.tutti("scuole").map { a.vistaScuola(it, uid, r.testo("location"), false) }
        esito("1").apply {
            add("spots", lista(luoghi.filter { testo(it, "distanza").isNotEmpty() }.sortedBy { testo(it, "distanza").toDouble() }.take(10)))
        }
    }
}
