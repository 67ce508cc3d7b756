// Part of the backend stand-in (see StubServer.kt): sign-up, consent, profile and configuration routes.
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import stubs.server.Archivio.Companion.testo

fun registraRotteUtente(server: StubServer) {
    val archivio = server.archivio

    server.rotta("setutente") { r ->
        var utente = archivio.trova("utenti", "uid", r.testo("uid"))
        if (r.testo("uid").isBlank()) return@rotta esito("0")
        if (utente == null) utente = archivio.aggiungi("utenti", nuovoUtente(r.testo("uid"), r.testo("email")), "id_utente")
        utente.addProperty("token", r.testo("token"))
        esito("1")
    }

    server.rotta("setutenteprofilogdpr") { r ->
        val utente = archivio.trova("utenti", "uid", r.testo("uid")) ?: return@rotta esito("0")
        utente.addProperty("privacy", r.testo("privacy").ifBlank { "1" })
        esito("1")
    }

    server.rotta("getutenteprofilo") { r ->
        val utente = archivio.trova("utenti", "uid", r.testo("uid"))
        // another user's profile (id_utente_view, uid or id_utente), read as esito/dati_utente or status/data
        val visto = if (r.testo("id_utente_view").isBlank()) utente else archivio.utenteDa(r.testo("id_utente_view"))
        when {
            utente == null -> esito("0", "0")
            testo(utente, "privacy") != "1" -> esito("0", "1")
            visto == null -> esito("0").apply { addProperty("status", 0) }
            else -> JsonObject().apply {
                addProperty("esito", "1")
                addProperty("status", 1)
                addProperty("reason", "")
                val profilo = profiloUtente(archivio, visto)
                profilo.addProperty("seguito", if (archivio.tutti("follow_utenti").any { testo(it, "uid") == r.testo("uid") &&
                    testo(it, "id_utente") == testo(visto, "id_utente") }) 1 else 0)
                add("dati_utente", profilo)
                add("data", profilo)
            }
        }
    }

    server.rotta("getutenteconfig") { r ->
        val utente = archivio.trova("utenti", "uid", r.testo("uid")) ?: return@rotta esito("0")
        val config = archivio.tutti("configurazione").first()
        val dati = JsonObject()
        for (campo in listOf("versione_app", "versione_app_android", "secondi_video", "flag_servizio"))
            dati.addProperty(campo, testo(config, campo))
        // units as display suffixes: the user's own, else the defaults
        for (campo in listOf("um_onde", "um_vento", "um_temp", "um_distanza"))
            dati.addProperty(campo, testo(utente, campo).ifBlank { testo(config, campo) })
        JsonObject().apply {
            addProperty("esito", "1")
            add("dati_utente", dati)
            add("sponsor", config.get("sponsor"))
            for (campo in listOf("url_giochi", "url_webcam", "url_compravendi")) add(campo, config.get(campo))
        }
    }
}

fun esito(esito: String, reason: String = ""): JsonObject =
    JsonObject().apply { addProperty("esito", esito); addProperty("reason", reason) }

/** A user's profile as the app's Utente reads it, with the schools it runs and what it follows. */
fun profiloUtente(archivio: Archivio, utente: JsonObject): JsonObject {
    val profilo = utente.deepCopy()
    val uid = testo(utente, "uid")
    val idUtente = testo(utente, "id_utente")
    profilo.add("arr_admin_scuole", Archivio.lista(archivio.filtra("scuole", "id_utente_owner", idUtente)))
    profilo.add("arr_grant_scuole", JsonArray())
    val seguiti = archivio.filtra("preferiti", "uid", uid)
    profilo.add("arr_preferiti", JsonObject().apply {
        add("scuole", Archivio.lista(seguiti.filter { testo(it, "tipo") == "scuola" }
            .mapNotNull { archivio.trova("scuole", "id", testo(it, "id")) }))
        add("spot", Archivio.lista(seguiti.filter { testo(it, "tipo") == "spot" }
            .mapNotNull { archivio.trova("spot", "id", testo(it, "id")) }))
        add("utenti", Archivio.lista(archivio.filtra("follow_utenti", "uid", uid)
            .mapNotNull { archivio.trova("utenti", "id_utente", testo(it, "id_utente")) }))
    })
    profilo.addProperty("flag_adim_scuola", archivio.filtra("scuole", "id_utente_owner", idUtente).isNotEmpty())
    profilo.addProperty("numero_followers", archivio.filtra("follow_utenti", "id_utente", idUtente).size.toString())
    profilo.addProperty("numero_following", archivio.filtra("follow_utenti", "uid", uid).size.toString())
    profilo.addProperty("numero_segnalazioni", archivio.filtra("segnalazioni", "id_utente", idUtente).size.toString())
    return profilo
}

fun nuovoUtente(uid: String, email: String): JsonObject = JsonObject().apply {
    addProperty("uid", uid)
    addProperty("email", email)
    for (campo in listOf("nome", "cognome", "nikname", "immagine", "lingua_preferita", "iso_nazione", "nazione",
            "link_facebook", "link_instagram", "link_twitter", "immagine_diploma", "token", "frase_presentazione",
            "external_token", "um_onde", "um_vento", "um_temp", "um_distanza"))
        addProperty(campo, "")
    addProperty("livello_surf", "0")
    addProperty("tipo_ambassador", "0")
    addProperty("flag_coach", "0")
    for (campo in listOf("numero_segnalazioni", "numero_risposte_richieste", "numero_previsioni")) addProperty(campo, "0")
    addProperty("seguito", 0)
    add("id_home_spot", null)
    add("nome_home_spot", null)
    addProperty("privacy", "0")
}
