// Part of the backend stand-in (see StubServer.kt): routes several areas of the app share: likes and likers,
// comments, follows of spots/schools/users, user search, avatar upload, and a spot's or school's board, reports
// and gallery.
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import stubs.server.Archivio.Companion.lista
import stubs.server.Archivio.Companion.testo

/** A user given either as Firebase uid or as id_utente (the app passes both). */
fun Archivio.utenteDa(valore: String): JsonObject? = utentePerUid(valore) ?: utente(valore)

/** A user as UtenteSeguito reads it, seen by uid; membro against a school or secret spot when given. */
fun Archivio.vistaUtenteSeguito(u: JsonObject, uid: String, idLuogo: String = ""): JsonObject = JsonObject().apply {
    val idUtente = testo(u, "id_utente")
    addProperty("id_utente", idUtente)
    addProperty("uid", testo(u, "uid"))
    addProperty("flag_coach", testo(u, "flag_coach") == "1")
    addProperty("nome_utente", testo(u, "nome") + " " + testo(u, "cognome"))
    addProperty("immagine_utente", testo(u, "immagine"))
    addProperty("livello_surf", testo(u, "livello_surf"))
    addProperty("nazione", testo(u, "nazione"))
    addProperty("seguito", if (tutti("follow_utenti").any { testo(it, "uid") == uid && testo(it, "id_utente") == idUtente }) "1" else "0")
    addProperty("boost", "0")
    val membro = idLuogo.isNotEmpty() && (filtra("membri", "id_scuola", idLuogo).any { testo(it, "id_utente") == idUtente } ||
        filtra("membri_spot", "id_spot", idLuogo).any { testo(it, "id_utente") == idUtente })
    addProperty("membro", if (membro) 1 else 0)
}

private fun Archivio.utenti(uid: String, utenti: List<JsonObject>, idLuogo: String = ""): JsonObject = JsonObject().apply {
    addProperty("esito", "1")
    add("utenti", lista(utenti.map { vistaUtenteSeguito(it, uid, idLuogo) }))
}

/** Sets or clears a record of a follow/like collection; returns whether it is now set. */
private fun Archivio.imposta(collezione: String, record: JsonObject, vuole: Boolean?): Boolean {
    val uguale = { r: JsonObject -> record.entrySet().all { (k, _) -> testo(r, k) == testo(record, k) } }
    val presente = tutti(collezione).any(uguale)
    val nuovo = vuole ?: !presente
    if (nuovo && !presente) tutti(collezione).add(record)
    if (!nuovo) tutti(collezione).removeIf(uguale)
    return nuovo
}

fun registraRotteComuni(server: StubServer) {
    val a = server.archivio

    // likes: `like` is the wanted state (raw true/false)
    for ((rotta, tipo, campo) in listOf(Triple("setlikepostbacheca", "post", "id_post"),
            Triple("setlikesegnalazione", "segnalazione", "id_segnalazione"), Triple("setlikeprevisione", "previsione", "id_previsione"))) {
        server.rotta(rotta) { r ->
            val record = JsonObject().apply { addProperty("uid", r.testo("uid")); addProperty("tipo", tipo); addProperty("id", r.testo(campo)) }
            val piace = a.imposta("like", record, r.testo("like").toBooleanStrictOrNull())
            esito("1").apply { addProperty("status", "ok"); addProperty("like", piace); addProperty("count_like", a.contaLike(tipo, r.testo(campo))) }
        }
    }
    for ((rotta, tipo, campo) in listOf(Triple("getlikepostbacheca", "post", "id_post"),
            Triple("getlikesegnalazione", "segnalazione", "id_segnalazione"), Triple("getlikeprevisione", "previsione", "id_previsione"))) {
        val collezione = mapOf("post" to "post", "segnalazione" to "segnalazioni", "previsione" to "previsioni")[tipo]!!
        server.rotta(rotta) { r ->
            a.trova(collezione, if (tipo == "post") "id" else campo, r.testo(campo)) ?: return@rotta esito("0")
            a.utenti(r.testo("uid"), a.tutti("like").filter { testo(it, "tipo") == tipo && testo(it, "id") == r.testo(campo) }
                .mapNotNull { a.utentePerUid(testo(it, "uid")) })
        }
    }

    // follows
    server.rotta("setpreferito") { r ->
        val luogo = a.luogo(r.testo("id_spot")) ?: return@rotta esito("0")
        val tipo = if (a.trova("scuole", "id", testo(luogo, "id")) != null) "scuola" else "spot"
        val record = JsonObject().apply { addProperty("uid", r.testo("uid")); addProperty("tipo", tipo); addProperty("id", r.testo("id_spot")) }
        val segue = a.imposta("preferiti", record, null)
        esito("1").apply { addProperty("flag_preferito", if (segue) "1" else "0") }
    }
    server.rotta("setfollowutente") { r ->
        val seguito = a.utenteDa(r.testo("id_utente")) ?: return@rotta esito("0")
        val record = JsonObject().apply { addProperty("uid", r.testo("uid")); addProperty("id_utente", testo(seguito, "id_utente")) }
        val segue = a.imposta("follow_utenti", record, null)
        esito("1").apply { addProperty("seguito", if (segue) 1 else 0) }
    }
    server.rotta("getfollowers") { r ->
        a.utenti(r.testo("uid"), a.tutti("preferiti").filter { testo(it, "id") == r.testo("id_spot") }
            .mapNotNull { a.utentePerUid(testo(it, "uid")) })
    }
    server.rotta("getfollowersutente") { r ->
        val u = a.utenteDa(r.testo("id_utente")) ?: return@rotta esito("0")
        a.utenti(r.testo("uid"), a.filtra("follow_utenti", "id_utente", testo(u, "id_utente")).mapNotNull { a.utentePerUid(testo(it, "uid")) })
    }
    server.rotta("getfollowingutente") { r ->
        val u = a.utenteDa(r.testo("id_utente")) ?: return@rotta esito("0")
        a.utenti(r.testo("uid"), a.filtra("follow_utenti", "uid", testo(u, "uid")).mapNotNull { a.utente(testo(it, "id_utente")) })
    }
    server.rotta("cercautente") { r ->
        val cerca = r.testo("nome").trim().lowercase()
        if (cerca.length < 3) return@rotta a.utenti(r.testo("uid"), emptyList())
        a.utenti(r.testo("uid"), a.tutti("utenti").filter {
            (testo(it, "nome") + " " + testo(it, "cognome")).lowercase().contains(cerca) && testo(it, "uid") != r.testo("uid")
        }, r.testo("id_spot"))
    }
    server.rotta("setutenteimmagine") { r ->
        val u = a.utentePerUid(r.testo("uid")) ?: return@rotta esito("0")
        val file = r.file.values.firstOrNull() ?: return@rotta esito("0")
        u.addProperty("immagine", a.salvaFile(file.nomeFile, file.dati))
        esito("1").apply { addProperty("status", true); addProperty("immagine", testo(u, "immagine")) }
    }

    // a spot's or school's board, reports and forecasts, gallery
    server.rotta("getbachecaspot") { r ->
        val posts = a.tutti("post").filter { testo(it, "id_spot") == r.testo("id_spot") }.sortedByDescending { data(testo(it, "datatempo")) }
        esito("1").apply { add("bacheca", lista(posts.map { a.vistaPost(it, r.testo("uid")) })) }
    }
    server.rotta("getsegnalazionispot") { r ->
        val id = r.testo("id_spot")
        val uid = r.testo("uid")
        val voci = a.tutti("segnalazioni").filter { testo(it, "id_spot") == id }.map { Pair(testo(it, "datatempo"), a.vistaSegnalazione(it, uid)) } +
            a.tutti("previsioni").filter { testo(it, "id_spot") == id || testo(it, "id_scuola") == id }.map { Pair(testo(it, "datatempo"), a.vistaPrevisione(it, uid)) }
        esito("1").apply { add("segnalazioni", lista(voci.sortedByDescending { data(it.first) }.map { it.second })) }
    }
    server.rotta("getgalleryspot") { r ->
        val id = r.testo("id_spot")
        val uid = r.testo("uid")
        val foto = mutableListOf<Pair<String, JsonObject>>()
        for (p in a.tutti("post").filter { testo(it, "id_spot") == id }) {
            val v = a.vistaPost(p, uid)
            val immagini = p.getAsJsonArray("immagine")?.map { it.asString } ?: emptyList()
            val media = immagini.ifEmpty { if (testo(p, "video").isNotEmpty()) listOf(testo(p, "thumb_video")) else emptyList() }
            media.forEachIndexed { i, url -> foto += Pair(testo(p, "datatempo"), vistaFoto(v, url, if (i == 0) testo(p, "video") else "", "BACHECA", testo(p, "id"), immagini, i)) }
        }
        for (s in a.tutti("segnalazioni").filter { testo(it, "id_spot") == id && (testo(it, "foto").isNotEmpty() || testo(it, "video").isNotEmpty()) }) {
            val v = a.vistaSegnalazione(s, uid)
            val url = testo(s, "foto").ifEmpty { testo(s, "thumb_video") }
            foto += Pair(testo(s, "datatempo"), vistaFoto(v, url, testo(s, "video"), "SEGNALAZIONE", testo(s, "id_segnalazione"), listOf(url), 0))
        }
        val size = r.testo("size").toIntOrNull() ?: Int.MAX_VALUE
        JsonObject().apply {
            addProperty("esito", "1")
            add("gallery", lista(foto.sortedByDescending { data(it.first) }.take(size).map { it.second }))
        }
    }

    // comments of posts, reports and forecasts
    fun commenti(tipo: String, id: String) =
        lista(a.tutti("commenti").filter { testo(it, "tipo") == tipo && testo(it, "id_parent") == id }
            .sortedBy { data(testo(it, "datatempo")) }.map { a.vistaCommento(it) })
    fun risposta(commenti: JsonArray, bacheca: List<JsonObject>, segnalazione: List<JsonObject>) = JsonObject().apply {
        addProperty("esito", "1"); addProperty("result_code", 1); addProperty("result_text", "")
        add("bacheca", lista(bacheca)); add("segnalazione", lista(segnalazione)); add("commenti", commenti)
    }
    server.rotta("getbachecaspotcommenti") { r ->
        val post = a.trova("post", "id", r.testo("id_post")) ?: return@rotta esito("0")
        risposta(commenti("post", r.testo("id_post")), listOf(a.vistaPost(post, r.testo("uid"))), emptyList())
    }
    server.rotta("getcommentisegnalazione") { r ->
        val s = a.trova("segnalazioni", "id_segnalazione", r.testo("id_segnalazione")) ?: return@rotta esito("0")
        risposta(commenti("segnalazione", r.testo("id_segnalazione")), emptyList(), listOf(a.vistaSegnalazione(s, r.testo("uid"))))
    }
    server.rotta("getcommentiprevisione") { r ->
        val p = a.trova("previsioni", "id_previsione", r.testo("id_previsione")) ?: return@rotta esito("0")
        risposta(commenti("previsione", r.testo("id_previsione")), emptyList(), listOf(a.vistaPrevisione(p, r.testo("uid"))))
    }
    for ((tipo, nomi) in listOf(Pair("post", Triple("setcommentopostbacheca", "modcommentopostbacheca", "delcommentopostbacheca")),
            Pair("segnalazione", Triple("setcommentosegnalazione", "modcommentosegnalazione", "delcommentosegnalazione")),
            Pair("previsione", Triple("setcommentoprevisione", "modcommentoprevisione", "delcommentoprevisione")))) {
        val campo = mapOf("post" to "id_post", "segnalazione" to "id_segnalazione", "previsione" to "id_previsione")[tipo]!!
        server.rotta(nomi.first) { r ->
            val autore = a.utentePerUid(r.testo("uid")) ?: return@rotta esito("0")
            val genitore = r.testo(campo)
            val luogo = when (tipo) {
                "post" -> a.trova("post", "id", genitore)
                "segnalazione" -> a.trova("segnalazioni", "id_segnalazione", genitore)
                else -> a.trova("previsioni", "id_previsione", genitore)
            } ?: return@rotta esito("0")
            val c = a.aggiungi("commenti", JsonObject().apply {
                addProperty("tipo", tipo); addProperty("id_parent", genitore); addProperty("datatempo", adesso())
                addProperty("id_utente_owner", testo(autore, "id_utente")); addProperty("testo", r.testo("commento"))
                addProperty("pubblicacome_id_scuola", perScuola(r.testo("pubblicacome_id_scuola"))); addProperty("id_spot", testo(luogo, "id_spot"))
            }, "id_comments")
            risposta(commenti(tipo, genitore), emptyList(), emptyList()).apply { add("commento", a.vistaCommento(c)) }
        }
        server.rotta(nomi.second) { r ->
            val c = mioCommento(a, r) ?: return@rotta esito("0")
            c.addProperty("testo", r.testo("commento"))
            c.addProperty("pubblicacome_id_scuola", perScuola(r.testo("pubblicacome_id_scuola")))
            risposta(commenti(tipo, testo(c, "id_parent")), emptyList(), emptyList())
        }
        server.rotta(nomi.third) { r ->
            val c = mioCommento(a, r) ?: return@rotta esito("0")
            a.tutti("commenti").remove(c)
            risposta(commenti(tipo, testo(c, "id_parent")), emptyList(), emptyList())
        }
    }
}

/** "0", "" or null mean the user themself. */
private fun perScuola(valore: String) = if (valore == "0" || valore == "null") "" else valore

private fun mioCommento(a: Archivio, r: Richiesta): JsonObject? {
    val autore = a.utentePerUid(r.testo("uid")) ?: return null
    return a.tutti("commenti").firstOrNull { testo(it, "id_comments") == r.testo("id_commento") && testo(it, "id_utente_owner") == testo(autore, "id_utente") }
}

/** A medium of a post or report as Foto reads it (keys "50", "150", "750" for the sizes). */
fun vistaFoto(v: JsonObject, url: String, video: String, tipo: String, id: String, immagini: List<String>, ordine: Int) = JsonObject().apply {
    for (k in listOf("50", "150", "750")) addProperty(k, url)
    addProperty("video", video)
    addProperty("ratio", testo(v, "img_ratio").ifEmpty { "1" })
    addProperty("testo", testo(v, "testo"))
    addProperty("id_utente", testo(v, "id_utente_owner").ifEmpty { testo(v, "id_utente") })
    addProperty("datatempo", testo(v, "datatempo"))
    addProperty("livello_surf", testo(v, "livello_surf"))
    addProperty("flag_coach", testo(v, "flag_coach") == "true")
    addProperty("nome_utente", testo(v, "nome_utente"))
    addProperty("immagine_utente", testo(v, "immagine_utente"))
    addProperty("flag_scuola", testo(v, "pubblicacome_id_scuola").isNotEmpty())
    addProperty("id_scuola", testo(v, "pubblicacome_id_scuola"))
    addProperty("nome_scuola", testo(v, "nome_scuola"))
    addProperty("logo_scuola", testo(v, "logo_scuola"))
    addProperty("elemento", tipo.lowercase())
    addProperty("id_elemento", id)
    addProperty("count_like", testo(v, "count_like"))
    addProperty("numero_commenti", testo(v, "numero_commenti"))
    addProperty("flag_like_utente", testo(v, "flag_like_utente"))
    add("immagini", lista(immagini.map { com.google.gson.JsonPrimitive(it) }))
    addProperty("id", id)
    addProperty("tipo", tipo)
    addProperty("ordine", ordine)
}

/** Parses the app's date text, for ordering. */
fun data(testo: String): Long =
    try { java.text.SimpleDateFormat("yyyy-M-dd H:mm:ss").parse(testo)?.time ?: 0 } catch (e: Exception) { 0 }
