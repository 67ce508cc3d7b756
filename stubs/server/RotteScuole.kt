// Part of the backend stand-in (see StubServer.kt): the schools' routes: the list near a location with its
// filters, one school, the search, the showcase (vetrina), creating, editing and deleting a school and its logo,
// and its members and join requests.
package stubs.server

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import stubs.server.Archivio.Companion.lista
import stubs.server.Archivio.Companion.testo

/** The school's positional "0"/"1" flags (tipologia, attivita; written "1, 0, 1" or "1,0,1"). */
private fun flag(scuola: JsonObject, campo: String): List<String> = testo(scuola, campo).split(",").map { it.trim() }

/** Whether the school has every flag the filters set (tipologia s,w,k; features fed,adapt; attivita 5 flags). */
private fun passaFiltri(scuola: JsonObject, r: Richiesta): Boolean {
    val caratteristiche = listOf(testo(scuola, "flag_federazione"), testo(scuola, "flag_adaptive"))
    for ((chiesti, ha) in listOf(Pair(r.testo("tipologia"), flag(scuola, "tipologia")),
            Pair(r.testo("features"), caratteristiche), Pair(r.testo("attivita"), flag(scuola, "attivita"))))
        if (chiesti.isNotEmpty() && chiesti.split(",").withIndex().any { (i, f) -> f.trim() == "1" && ha.getOrNull(i) != "1" }) return false
    return true
}

/** One school as the detail tabs read it: follow flag as "true"/"false", home_spot always an object. */
private fun Archivio.schedaScuola(scuola: JsonObject, uid: String): JsonObject {
    val v = vistaScuola(scuola, uid, "", false)
    v.addProperty("flag_preferito", (testo(v, "flag_preferito") == "1").toString())
    val home = trova("spot", "id", testo(scuola, "id_home_spot"))
    v.add("home_spot", JsonObject().apply { for (c in listOf("id", "nome", "region", "subregion")) addProperty(c, home?.let { testo(it, c) } ?: "") })
    return v
}

private fun Archivio.idUtente(uid: String) = utentePerUid(uid)?.let { testo(it, "id_utente") } ?: ""

/** The school of the request if the caller owns it. */
private fun Archivio.miaScuola(r: Richiesta): JsonObject? =
    trova("scuole", "id", r.testo("id_scuola"))?.takeIf { testo(it, "id_utente_owner") == idUtente(r.testo("uid")) && idUtente(r.testo("uid")).isNotEmpty() }

/** Copies the form's fields of a school (setscuola, modscuola) into the record. */
private fun campiScuola(scuola: JsonObject, r: Richiesta) {
    for (c in listOf("indirizzo1", "cap1", "indirizzo2", "tel1", "tel2", "email", "website", "tipologia", "attivita", "frase_presentazione"))
        scuola.addProperty(c, r.testo(c))
    scuola.addProperty("nome", r.testo("nome_scuola"))
    scuola.addProperty("nome_scuola", r.testo("nome_scuola"))
    for (c in listOf("flag_federazione", "flag_bacheca_aperta", "flag_accetta_membri", "flag_adaptive"))
        scuola.addProperty(c, r.testo(c).toIntOrNull() ?: 0)
}

fun registraRotteScuole(server: StubServer) {
    val a = server.archivio

    // a list near the location (preset "vicini", within km) or all schools passing the filters; or one school
    // when id_scuola (a JSON array) is given
    server.rotta("queryscuole") { r ->
        val uid = r.testo("uid")
        if (r.parametri.has("id_scuola")) {
            val id = r.parametri.get("id_scuola").let { if (it.isJsonArray) it.asJsonArray.firstOrNull()?.asString ?: "" else it.asString }
            val scuola = a.trova("scuole", "id", id) ?: return@rotta esito("0")
            return@rotta JsonObject().apply { addProperty("esito", "1"); add("dati", a.schedaScuola(scuola, uid)) }
        }
        val location = r.testo("location")
        val km = r.testo("km").toDoubleOrNull() ?: Double.MAX_VALUE
        val scuole = a.tutti("scuole").filter { passaFiltri(it, r) }.map { a.vistaScuola(it, uid, location, false) }
            .filter { r.testo("preset") != "vicini" || (testo(it, "distanza").toDoubleOrNull() ?: Double.MAX_VALUE) <= km }
            .sortedBy { testo(it, "distanza").toDoubleOrNull() ?: Double.MAX_VALUE }
        JsonObject().apply { addProperty("esito", 1); add("dati", lista(scuole)) }
    }

    // schools whose name or place holds the text (and that pass the filters), in sections by region
    server.rotta("ricercascuole") { r ->
        val cerca = r.testo("ricerca").trim().lowercase()
        val trovate = a.tutti("scuole").filter { s ->
            passaFiltri(s, r) && listOf("nome", "region", "subregion", "country", "indirizzo1").any { testo(s, it).lowercase().contains(cerca) }
        }.map { a.vistaScuola(it, r.testo("uid"), r.testo("location"), false).apply {
            addProperty("flag_owner", testo(it, "id_utente_owner") == a.idUtente(r.testo("uid")))
        } }.groupBy { testo(it, "region") }
        JsonObject().apply {
            addProperty("esito", "1")
            add("locale", lista(trovate.keys.map { com.google.gson.JsonPrimitive(it) }))
            add("sections", lista(trovate.keys.map { com.google.gson.JsonPrimitive(it) }))
            add("spots", lista(trovate.values.map { lista(it) }))
        }
    }

    // the schools' showcase posts, newest first, by category and text
    server.rotta("getvetrina") { r ->
        val cerca = r.testo("ricerca").trim().lowercase()
        val post = a.tutti("post").filter { p ->
            testo(p, "vetrina") == "1" && (r.testo("filtro").isEmpty() || testo(p, "categoria_post") == r.testo("filtro")) &&
                (cerca.isEmpty() || (testo(p, "testo") + " " + (a.trova("scuole", "id", testo(p, "pubblicacome_id_scuola"))?.let { testo(it, "nome") } ?: "")).lowercase().contains(cerca))
        }.sortedByDescending { data(testo(it, "datatempo")) }.take(r.testo("size").toIntOrNull() ?: Int.MAX_VALUE)
        JsonObject().apply {
            addProperty("esito", "1")
            add("vetrina", lista(post.map { p -> a.vistaPost(p, r.testo("uid")).apply {
                if (testo(p, "pubblicacome_id_scuola").isEmpty()) add("pubblicacome_id_scuola", JsonNull.INSTANCE)
            } }))
        }
    }

    // a new school (multipart, with its logo), owned and run by the caller
    server.rotta("setscuola") { r ->
        val idUtente = a.idUtente(r.testo("uid"))
        val file = r.file["file"]
        if (idUtente.isEmpty() || r.testo("nome_scuola").isBlank() || file == null) return@rotta esito("0")
        val scuola = JsonObject()
        campiScuola(scuola, r)
        val logo = a.salvaFile(file.nomeFile, file.dati)
        scuola.addProperty("logo", logo)
        scuola.addProperty("logo_scuola", logo)
        // the address is not geocoded here: a new school has no position yet
        for (c in listOf("latitudine", "longitudine")) scuola.addProperty(c, "0")
        for (c in listOf("country", "region", "subregion", "link_facebook", "link_instagram", "link_twitter", "id_home_spot")) scuola.addProperty(c, "")
        scuola.addProperty("flag_scuola", "1")
        scuola.addProperty("richieste_segnalazioni", "0")
        scuola.addProperty("id_utente_owner", idUtente)
        val id = testo(a.aggiungi("scuole", scuola), "id")
        a.aggiungi("membri", JsonObject().apply {
            addProperty("id_scuola", id); addProperty("id_utente", idUtente); addProperty("flag_owner", "1")
            addProperty("flag_admin", "1"); addProperty("flag_post", "1"); addProperty("flag_richiesta", "0"); addProperty("ruolo", "1")
        })
        esito("1").apply { addProperty("id", id) }
    }
    server.rotta("modscuola") { r ->
        val scuola = a.miaScuola(r) ?: return@rotta esito("0")
        campiScuola(scuola, r)
        esito("1")
    }
    server.rotta("delscuola") { r ->
        val scuola = a.miaScuola(r) ?: return@rotta esito("0")
        val id = testo(scuola, "id")
        a.tutti("scuole").remove(scuola)
        a.rimuovi("membri", "id_scuola", id)
        a.tutti("preferiti").removeIf { testo(it, "tipo") == "scuola" && testo(it, "id") == id }
        esito("1")
    }
    server.rotta("setscuolaimmagine") { r ->
        val scuola = a.miaScuola(r) ?: return@rotta esito("0")
        val file = r.file["file"] ?: return@rotta esito("0")
        val logo = a.salvaFile(file.nomeFile, file.dati)
        scuola.addProperty("logo", logo)
        scuola.addProperty("logo_scuola", logo)
        esito("1").apply { addProperty("immagine", logo) }
    }

    // members: the list, a join request, and the owner's add / change / remove
    server.rotta("getmembriscuola") { r ->
        JsonObject().apply {
            addProperty("esito", "1")
            add("dati", JsonObject().apply { add("membri_scuola", lista(a.filtra("membri", "id_scuola", r.testo("id_scuola")).map { a.vistaMembro(it) })) })
        }
    }
    server.rotta("requestasmembro") { r ->
        val scuola = a.trova("scuole", "id", r.testo("id_scuola")) ?: return@rotta esito("0")
        val idUtente = a.idUtente(r.testo("uid"))
        if (idUtente.isEmpty() || testo(scuola, "flag_accetta_membri") != "1") return@rotta esito("0")
        if (a.filtra("membri", "id_scuola", testo(scuola, "id")).none { testo(it, "id_utente") == idUtente })
            a.aggiungi("membri", JsonObject().apply {
                addProperty("id_scuola", testo(scuola, "id")); addProperty("id_utente", idUtente); addProperty("flag_owner", "0")
                addProperty("flag_admin", "0"); addProperty("flag_post", "0"); addProperty("flag_richiesta", "1"); addProperty("ruolo", "0")
            })
        esito("1")
    }
    fun membro(r: Richiesta): Pair<JsonObject, JsonObject?>? {
        val scuola = a.miaScuola(r) ?: return null
        val utente = a.utenteDa(r.testo("id_utente")) ?: return null
        return Pair(utente, a.filtra("membri", "id_scuola", testo(scuola, "id")).firstOrNull { testo(it, "id_utente") == testo(utente, "id_utente") })
    }
    server.rotta("setmembroscuola") { r ->
        val (utente, presente) = membro(r) ?: return@rotta esito("0")
        val m = presente ?: a.aggiungi("membri", JsonObject().apply {
            addProperty("id_scuola", r.testo("id_scuola")); addProperty("id_utente", testo(utente, "id_utente"))
            addProperty("flag_owner", "0"); addProperty("flag_admin", "0"); addProperty("flag_post", "0")
        })
        m.addProperty("flag_richiesta", "0")
        m.addProperty("ruolo", r.testo("ruolo").ifEmpty { "0" })
        esito("1")
    }
    server.rotta("modmembroscuola") { r ->
        val m = membro(r)?.second ?: return@rotta esito("0")
        m.addProperty("flag_richiesta", "0")
        m.addProperty("ruolo", r.testo("ruolo").ifEmpty { "0" })
        esito("1")
    }
    server.rotta("delmembroscuola") { r ->
        val m = membro(r)?.second?.takeIf { testo(it, "flag_owner") != "1" } ?: return@rotta esito("0")
        a.tutti("membri").remove(m)
        esito("1")
    }
}
