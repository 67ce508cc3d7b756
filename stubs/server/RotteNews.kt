// Part of the backend stand-in (see StubServer.kt): the news area's routes: the community feed, notifications,
// board posts with their media, surf reports and forecasts.
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import stubs.server.Archivio.Companion.lista
import stubs.server.Archivio.Companion.testo

/** Every field of the app's News, with what it holds when a row kind has no such field. */
private val NEWS_NUMERI = listOf("count_like", "qty_files", "tipo_ambassador")
private val NEWS_FLAG = listOf("flag_coach", "flag_previsione")
private val NEWS_TESTI = listOf("affollamento", "altezza_onda", "categoria_post", "datatempo", "datatempo_ampm",
    "flag_like_utente", "fk_scuola", "foto", "fuso_orario", "img_ratio", "immagine_utente", "id_previsione", "id_scuola",
    "id_segnalazione", "id_spot", "id_utente", "id_utente_owner", "link", "livello_surf", "logo_scuola", "nome_scuola",
    "nome_spot", "nome_utente", "nominativo_utente", "numero_commenti", "p_giorno", "p_mareggiata", "p_vento", "p_periodo",
    "pubblicacome_id_scuola", "qty_vento", "quality_onda", "tipo_post", "tipo_vento", "testo", "thumb", "thumb_ratio",
    "thumb_video", "thumb_video_ratio", "video", "id", "id_activity", "flag_scuola")

/** Kilometres within which a row is "around" the user. */
private const val RAGGIO_KM = 50.0

fun registraRotteNews(server: StubServer) {
    val a = server.archivio

    server.rotta("getcommunity") { r ->
        val uid = r.testo("uid")
        val mio = a.utentePerUid(uid)?.let { testo(it, "id_utente") } ?: ""
        val seguiti = a.filtra("follow_utenti", "uid", uid).map { testo(it, "id_utente") }.toSet() + mio
        val luoghiSeguiti = a.filtra("preferiti", "uid", uid).map { testo(it, "id") }.toSet()
        // (autore, luogo, data, riga) of every post, report, forecast and ad
        val voci = a.tutti("post").map { p -> Quadrupla(testo(p, "id_utente_owner"), testo(p, "id_spot"), testo(p, "datatempo"),
                vistaNews(a, a.vistaPost(p, uid), "post", testo(p, "id_spot"))) } +
            a.tutti("segnalazioni").map { s -> Quadrupla(testo(s, "id_utente"), testo(s, "id_spot"), testo(s, "datatempo"),
                vistaNews(a, a.vistaSegnalazione(s, uid), "segn", testo(s, "id_spot"))) } +
            a.tutti("previsioni").map { p -> Quadrupla(testo(p, "id_utente"), testo(p, "id_scuola"), testo(p, "datatempo"),
                vistaNews(a, a.vistaPrevisione(p, uid), "prev", testo(p, "id_spot"))) } +
            a.tutti("annunci").map { ad -> Quadrupla("", "", testo(ad, "datatempo"),
                vistaNews(a, ad.deepCopy().apply { addProperty("tipo_post", "ads") }, "post", "")) }
        // ads (no author) show whatever the filter
        val scelte = when (r.testo("filtro")) {
            "seguiti" -> voci.filter { it.autore.isEmpty() || it.autore in seguiti || it.luogo in luoghiSeguiti }
            "around" -> voci.filter { v -> v.autore.isEmpty() ||
                a.luogo(v.luogo)?.let { distanza(r.testo("location"), it).toDoubleOrNull() }?.let { it <= RAGGIO_KM } ?: false }
            else -> voci
        }.sortedByDescending { data(it.data) }
        val inizio = (r.testo("start").toIntOrNull() ?: 0).coerceIn(0, scelte.size)
        val fine = ((r.testo("end").toIntOrNull() ?: 5) + 1).coerceIn(inizio, scelte.size)
        esito("1").apply { add("bacheca", lista(scelte.subList(inizio, fine).map { it.riga })) }
    }

    // notifications: what others did on the user's things, noted the first time they are asked for, plus the seeded ones
    server.rotta("getnotifiche") { r ->
        val uid = r.testo("uid")
        val utente = a.utentePerUid(uid) ?: return@rotta esito("0")
        val eventi = eventi(a, utente)
        for (e in eventi) if (a.tutti("notifiche").none { testo(it, "uid") == uid && testo(it, "chiave") == testo(e, "chiave") })
            a.aggiungi("notifiche", e.apply { addProperty("uid", uid); addProperty("flag_letto", "0") }, "id_notifica")
        val chiavi = eventi.map { testo(it, "chiave") }.toSet()
        val notifiche = a.filtra("notifiche", "uid", uid).filter { !it.has("chiave") || testo(it, "chiave") in chiavi }
        esito("1").apply {
            add("dati", lista(notifiche.sortedByDescending { data(testo(it, "datatempo")) }.map { vistaNotifica(a, it) }))
        }
    }
    server.rotta("setnotificaletta") { r ->
        val n = a.filtra("notifiche", "uid", r.testo("uid")).firstOrNull { testo(it, "id_notifica") == r.testo("id_notifica") }
            ?: return@rotta esito("0")
        n.addProperty("flag_letto", "1")
        esito("1")
    }

    // board posts: multipart, the media kept by the store and served by URL
    server.rotta("setpostbacheca") { r ->
        val autore = a.utentePerUid(r.testo("uid")) ?: return@rotta esitoPost(false, "utente sconosciuto", null)
        val post = JsonObject().apply {
            addProperty("datatempo", adesso()); addProperty("fuso_orario", r.testo("fuso_orario"))
            addProperty("id_utente_owner", testo(autore, "id_utente")); addProperty("id_activity", "")
            addProperty("id_spot", r.testo("id_spot")); addProperty("link", "")
            add("immagine", JsonArray()); for (c in listOf("video", "thumb", "thumb_video")) addProperty(c, "")
            for (c in listOf("img_ratio", "thumb_ratio", "thumb_video_ratio")) addProperty(c, "1")
        }
        scriviPost(a, post, r)
        a.aggiungi("post", post)
        esitoPost(true, "", a.vistaPost(post, r.testo("uid")))
    }
    server.rotta("modpostbacheca") { r ->
        val post = mioPost(a, r) ?: return@rotta esitoPost(false, "post non trovato", null)
        scriviPost(a, post, r)
        esitoPost(true, "", a.vistaPost(post, r.testo("uid")))
    }
    server.rotta("delpostbacheca") { r ->
        val post = mioPost(a, r) ?: return@rotta esito("0")
        a.tutti("post").remove(post)
        togliCollegati(a, "post", testo(post, "id"))
        esito("1").apply { addProperty("status", true) }
    }
    // the post editor sends uid first and reads status:true + e (the media); the media viewer sends id_post first and
    // reads status:"ok" + galleria
    server.rotta("getbachecaspotdettaglio") { r ->
        val post = a.trova("post", "id", r.testo("id_post"))
        val perVisore = r.parametri.keySet().firstOrNull() == "id_post"
        if (post == null) return@rotta esito("0").apply { if (perVisore) addProperty("status", "ko") else addProperty("status", false) }
        if (perVisore) return@rotta esito("1").apply {
            addProperty("status", "ok")
            add("galleria", lista(listOf(JsonObject().apply { add("gallery", lista(galleria(a, post, r.testo("uid")))) })))
        }
        esito("1").apply {
            addProperty("status", true)
            add("e", lista(media(post).map { (url, tipo) -> JsonObject().apply {
                addProperty("id", chiave(url)); addProperty("id_post", testo(post, "id")); addProperty("tipo", tipo)
                addProperty("thumb", if (tipo == "video") testo(post, "thumb_video") else url); addProperty("full", url)
            } }))
        }
    }
    server.rotta("delimmaginepostbacheca") { r ->
        val post = mioPost(a, r) ?: return@rotta esito("0")
        val id = r.testo("id_foto")
        val immagini = post.getAsJsonArray("immagine")
        immagini.removeAll { chiave(it.asString) == id }
        if (chiave(testo(post, "video")) == id) { post.addProperty("video", ""); post.addProperty("thumb_video", "") }
        aggiornaMedia(post)
        esito("1").apply { addProperty("status", true); addProperty("qty_files", immagini.size()) }
    }

    // surf reports (multipart) and forecasts
    server.rotta("setsegnalazionespot") { r ->
        val autore = a.utentePerUid(r.testo("uid")) ?: return@rotta esito("0")
        val file = r.file.values.firstOrNull()
        val url = file?.let { a.salvaFile(it.nomeFile, it.dati) } ?: ""
        val video = r.testo("parametro") == "video" && file != null
        val s = a.aggiungi("segnalazioni", JsonObject().apply {
            addProperty("id_spot", r.testo("id_spot")); addProperty("id_utente", testo(autore, "id_utente"))
            addProperty("datatempo", adesso()); addProperty("datatempo_ampm", adesso().substringAfter(' ').substringBeforeLast(':'))
            addProperty("testo", r.testo("testo_segnalazione"))
            addProperty("foto", if (video) "" else url); addProperty("img_ratio", "1")
            addProperty("video", if (video) url else ""); addProperty("thumb_video", if (video) ANTEPRIMA_VIDEO else "")
            addProperty("thumb_video_ratio", "1")
            addProperty("altezza_onda", r.testo("altezza_onda")); addProperty("affollamento", r.testo("affollamento"))
            addProperty("quality_onda", r.testo("surfability"))
            addProperty("qty_vento", r.testo("qty_vento")); addProperty("tipo_vento", r.testo("tipo_vento"))
            addProperty("pubblicacome_id_scuola", "")
        }, "id_segnalazione")
        esito("1").apply { addProperty("status", true); add("segnalazione", a.vistaSegnalazione(s, r.testo("uid"))) }
    }
    // the schools' meteo tab deletes a forecast here too, with flag_previsione true and its id in id_segnalazione
    server.rotta("delsegnalazionespot") { r ->
        if (r.testo("flag_previsione") == "true") return@rotta cancellaPrevisione(a, r.testo("uid"), r.testo("id_segnalazione"))
        val s = a.trova("segnalazioni", "id_segnalazione", r.testo("id_segnalazione"))
        if (s == null || testo(s, "id_utente") != a.utentePerUid(r.testo("uid"))?.let { testo(it, "id_utente") }) return@rotta esito("0")
        a.tutti("segnalazioni").remove(s)
        togliCollegati(a, "segnalazione", testo(s, "id_segnalazione"))
        esito("1")
    }
    server.rotta("setprevisione") { r ->
        val autore = a.utentePerUid(r.testo("uid")) ?: return@rotta esito("0")
        val scuola = a.trova("scuole", "id", r.testo("id_spot")) ?: return@rotta esito("0")
        val p = a.aggiungi("previsioni", JsonObject().apply {
            addProperty("id_spot", testo(scuola, "id")); addProperty("id_scuola", testo(scuola, "id"))
            addProperty("id_utente", testo(autore, "id_utente"))
            addProperty("datatempo", adesso()); addProperty("datatempo_ampm", adesso().substringAfter(' ').substringBeforeLast(':'))
            addProperty("testo", r.testo("testo_previsione")); addProperty("p_giorno", r.testo("giorno"))
            addProperty("p_mareggiata", r.testo("mareggiata")); addProperty("p_vento", r.testo("vento"))
            addProperty("p_periodo", r.testo("periodo")); addProperty("pubblicacome_id_scuola", testo(scuola, "id"))
        }, "id_previsione")
        esito("1").apply { add("previsione", a.vistaPrevisione(p, r.testo("uid"))) }
    }
    server.rotta("delprevisione") { r -> cancellaPrevisione(a, r.testo("uid"), r.testo("id_previsione")) }
}

/** What a video's row shows until it plays (the store makes no frames of its own). */
private const val ANTEPRIMA_VIDEO = "{server}/file/anteprima_video.png"

private class Quadrupla(val autore: String, val luogo: String, val data: String, val riga: JsonObject)

/** A row of the feed: the union News reads, with the kind, the place's name and whether the place is a school. */
private fun vistaNews(a: Archivio, v: JsonObject, elemento: String, idLuogo: String): JsonObject {
    v.addProperty("elemento_community", elemento)
    val luogo = a.luogo(idLuogo)
    if (luogo != null) v.addProperty("nome_spot", testo(luogo, "nome"))
    if (testo(v, "id_scuola").isEmpty() && a.trova("scuole", "id", idLuogo) != null) v.addProperty("id_scuola", idLuogo)
    for (c in NEWS_NUMERI) if (v.get(c)?.isJsonNull != false) v.addProperty(c, 0)
    for (c in NEWS_FLAG) if (v.get(c)?.isJsonNull != false) v.addProperty(c, false)
    for (c in NEWS_TESTI) if (v.get(c)?.isJsonNull != false) v.addProperty(c, "")
    return v
}

/** Comments, likes and follows by others on the user's posts, reports and forecasts, as notifications. */
private fun eventi(a: Archivio, utente: JsonObject): List<JsonObject> {
    val idUtente = testo(utente, "id_utente")
    val uid = testo(utente, "uid")
    val eventi = mutableListOf<JsonObject>()
    fun evento(chiave: String, tipo: Int, idPost: String, attore: JsonObject?, cosa: String, datatempo: String, idSpot: String) {
        if (attore == null || testo(attore, "uid") == uid) return
        eventi += JsonObject().apply {
            addProperty("chiave", chiave); addProperty("tipo_notifica", tipo); addProperty("id_post", idPost)
            addProperty("id_utente", testo(attore, "uid")); addProperty("id_spot", idSpot); addProperty("datatempo", datatempo)
            addProperty("testo_notifica", "<style>b{color:#1A8FE3}</style><b>" + testo(attore, "nome") + " " +
                testo(attore, "cognome") + "</b> " + cosa)
        }
    }
    // (tipo, collection, id field, owner field, like type, comment type, "your ...")
    for ((tipo, coll, campi) in listOf(Triple("post", "post", Triple("id", "id_utente_owner", Triple(7, 6, "il tuo post"))),
            Triple("segnalazione", "segnalazioni", Triple("id_segnalazione", "id_utente", Triple(14, 13, "la tua segnalazione"))),
            Triple("previsione", "previsioni", Triple("id_previsione", "id_utente", Triple(17, 16, "la tua previsione"))))) {
        for (elemento in a.filtra(coll, campi.second, idUtente)) {
            val id = testo(elemento, campi.first)
            val idSpot = testo(elemento, "id_spot")
            for (l in a.tutti("like").filter { testo(it, "tipo") == tipo && testo(it, "id") == id })
                evento("like:$tipo:$id:" + testo(l, "uid"), campi.third.first, id, a.utentePerUid(testo(l, "uid")),
                    "ha messo uno shaka a " + campi.third.third, adesso(), idSpot)
            for (c in a.tutti("commenti").filter { testo(it, "tipo") == tipo && testo(it, "id_parent") == id })
                evento("commento:" + testo(c, "id_comments"), campi.third.second, id, a.utente(testo(c, "id_utente_owner")),
                    "ha commentato " + campi.third.third, testo(c, "datatempo"), idSpot)
        }
    }
    for (f in a.filtra("follow_utenti", "id_utente", idUtente))
        evento("follow:" + testo(f, "uid"), 8, "", a.utentePerUid(testo(f, "uid")), "ha iniziato a seguirti", adesso(), "")
    return eventi
}

/** A notification as NotificaCommunity reads it, with its author's picture and level. */
private fun vistaNotifica(a: Archivio, n: JsonObject): JsonObject {
    val v = n.deepCopy()
    val attore = a.utentePerUid(testo(n, "id_utente"))
    v.addProperty("immagine_utente", testo(n, "immagine_utente").ifEmpty { attore?.let { testo(it, "immagine") } ?: "" })
    v.addProperty("livello_surf", attore?.let { testo(it, "livello_surf") } ?: "0")
    v.addProperty("flag_coach", attore?.let { testo(it, "flag_coach") } ?: "0")
    v.addProperty("nome_spot", a.luogo(testo(n, "id_spot"))?.let { testo(it, "nome") } ?: "")
    for (c in listOf("id_notifica", "flag_letto", "testo_notifica", "id_spot", "id_utente", "flag_scuola", "id_scuola",
            "flag_dest", "id_post", "datatempo", "titolo_comunicazione", "testo_comunicazione"))
        if (!v.has(c)) v.addProperty(c, "")
    v.remove("chiave"); v.remove("uid")
    return v
}

private fun esitoPost(ok: Boolean, errore: String, post: JsonObject?) = esito(if (ok) "1" else "0").apply {
    addProperty("status", ok); addProperty("errore", errore); add("e", post ?: JsonObject())
}

/** The asking user's own post (id_post), or null. */
private fun mioPost(a: Archivio, r: Richiesta): JsonObject? {
    val post = a.trova("post", "id", r.testo("id_post")) ?: return null
    return if (testo(post, "id_utente_owner") == a.utentePerUid(r.testo("uid"))?.let { testo(it, "id_utente") }) post else null
}

/** Writes the editor's fields into the post and keeps the files that came: images in immagine, a video in video. */
private fun scriviPost(a: Archivio, post: JsonObject, r: Richiesta) {
    post.addProperty("testo", r.testo("testo"))
    post.addProperty("pubblicacome_id_scuola", r.testo("pubblicacome_id_scuola").let { if (it == "0") "" else it })
    post.addProperty("categoria_post", r.testo("categoria_post"))
    post.addProperty("vetrina", r.testo("flag_vetrina").ifEmpty { "0" })
    for (f in r.file.values) {
        val url = a.salvaFile(f.nomeFile, f.dati)
        if (f.nomeFile.endsWith(".mp4") || f.tipo.startsWith("video")) {
            post.addProperty("video", url); post.addProperty("thumb_video", ANTEPRIMA_VIDEO)
        } else post.getAsJsonArray("immagine").add(url)
    }
    aggiornaMedia(post)
}

/** thumb is the first image; tipo_post follows what the post holds: a video, images, or only text. */
private fun aggiornaMedia(post: JsonObject) {
    val immagini = post.getAsJsonArray("immagine")
    post.addProperty("thumb", if (immagini.size() > 0) immagini[0].asString else "")
    post.addProperty("tipo_post", when {
        testo(post, "video").isNotEmpty() -> "video"
        immagini.size() > 0 -> "immagine"
        else -> "testo"
    })
}

/** The post's media as (url, "immagine" | "video"). */
private fun media(post: JsonObject): List<Pair<String, String>> =
    post.getAsJsonArray("immagine").map { Pair(it.asString, "immagine") } +
        listOfNotNull(testo(post, "video").takeIf { it.isNotEmpty() }?.let { Pair(it, "video") })

/** A medium's id: the name it is kept under. */
private fun chiave(url: String) = url.substringAfterLast('/')

/** The post's media as the viewer's Foto list (a video shown by its preview). */
private fun galleria(a: Archivio, post: JsonObject, uid: String): List<JsonObject> {
    val v = a.vistaPost(post, uid)
    val immagini = post.getAsJsonArray("immagine").map { it.asString }
    val voci = immagini.map { Pair(it, "") } + listOfNotNull(testo(post, "video").takeIf { it.isNotEmpty() }?.let { Pair(testo(post, "thumb_video"), it) })
    return voci.mapIndexed { i, (url, video) -> vistaFoto(v, url, video, "BACHECA", testo(post, "id"), immagini, i) }
}

/** Comments and likes of a deleted post, report or forecast go with it. */
private fun togliCollegati(a: Archivio, tipo: String, id: String) {
    a.tutti("commenti").removeIf { testo(it, "tipo") == tipo && testo(it, "id_parent") == id }
    a.tutti("like").removeIf { testo(it, "tipo") == tipo && testo(it, "id") == id }
}

/** Its author or an admin of its school may delete a forecast. */
private fun cancellaPrevisione(a: Archivio, uid: String, id: String): JsonObject {
    val p = a.trova("previsioni", "id_previsione", id) ?: return esito("0")
    val idUtente = a.utentePerUid(uid)?.let { testo(it, "id_utente") } ?: return esito("0")
    val admin = a.filtra("membri", "id_scuola", testo(p, "id_scuola")).any { testo(it, "id_utente") == idUtente && testo(it, "flag_admin") == "1" }
    if (testo(p, "id_utente") != idUtente && !admin) return esito("0")
    a.tutti("previsioni").remove(p)
    togliCollegati(a, "previsione", id)
    return esito("1")
}
