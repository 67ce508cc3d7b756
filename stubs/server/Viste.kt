// Part of the backend stand-in (see StubServer.kt): stored records turned into the shapes the app's models read,
// with what depends on the asking user (likes, follows, counts, distance) worked out from the store.
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import stubs.server.Archivio.Companion.testo
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Now, in the format the app parses ("yyyy-M-dd H:mm:ss"). */
fun adesso(): String = SimpleDateFormat("yyyy-M-dd H:mm:ss").format(Date())

fun Archivio.utentePerUid(uid: String): JsonObject? = trova("utenti", "uid", uid)
fun Archivio.utente(idUtente: String): JsonObject? = trova("utenti", "id_utente", idUtente)

/** A spot or a school by id (they share one id space). */
fun Archivio.luogo(id: String): JsonObject? = trova("spot", "id", id) ?: trova("scuole", "id", id)

/** Kilometres between a "[lat,lng]" location and a record's latitudine/longitudine ("" when unknown). */
fun distanza(location: String, record: JsonObject): String {
    val p = location.trim('[', ']', ' ').split(",").mapNotNull { it.trim().toDoubleOrNull() }
    val lat = testo(record, "latitudine").toDoubleOrNull()
    val lng = testo(record, "longitudine").toDoubleOrNull()
    if (p.size != 2 || lat == null || lng == null) return ""
    val r = Math.toRadians(1.0)
    val a = sin((lat - p[0]) * r / 2).pow(2) + cos(p[0] * r) * cos(lat * r) * sin((lng - p[1]) * r / 2).pow(2)
    return String.format(java.util.Locale.US, "%.1f", 2 * 6371 * asin(sqrt(a)))
}

fun Archivio.seguito(uid: String, tipo: String, id: String): Boolean =
    tutti("preferiti").any { testo(it, "uid") == uid && testo(it, "tipo") == tipo && testo(it, "id") == id }

fun Archivio.piace(uid: String, tipo: String, id: String): Boolean =
    tutti("like").any { testo(it, "uid") == uid && testo(it, "tipo") == tipo && testo(it, "id") == id }

fun Archivio.contaLike(tipo: String, id: String): Int =
    tutti("like").count { testo(it, "tipo") == tipo && testo(it, "id") == id }

fun Archivio.contaCommenti(tipo: String, id: String): Int =
    tutti("commenti").count { testo(it, "tipo") == tipo && testo(it, "id_parent") == id }

/** The author's fields every post, report, forecast and comment carries, and the school it is published as. */
private fun Archivio.autore(v: JsonObject, idUtente: String, idScuola: String) {
    val u = utente(idUtente)
    val nome = if (u == null) "" else testo(u, "nome") + " " + testo(u, "cognome")
    // the app knows authors by their uid (it compares them with its own to offer edit and delete)
    v.addProperty(if (v.has("id_utente_owner")) "id_utente_owner" else "id_utente", if (u == null) "" else testo(u, "uid"))
    v.addProperty("nome_utente", nome)
    v.addProperty("nominativo_utente", nome)
    v.addProperty("immagine_utente", if (u == null) "" else testo(u, "immagine"))
    v.addProperty("livello_surf", if (u == null) "0" else testo(u, "livello_surf"))
    v.addProperty("tipo_ambassador", if (u == null) 0 else testo(u, "tipo_ambassador").toIntOrNull() ?: 0)
    val scuola = if (idScuola.isBlank()) null else trova("scuole", "id", idScuola)
    v.addProperty("fk_scuola", scuola != null)
    v.addProperty("nome_scuola", if (scuola == null) "" else testo(scuola, "nome_scuola"))
    v.addProperty("logo_scuola", if (scuola == null) "" else testo(scuola, "logo_scuola"))
}

/** A board post as Bacheca (and Vetrina) read it. */
fun Archivio.vistaPost(post: JsonObject, uid: String): JsonObject {
    val v = post.deepCopy()
    val id = testo(post, "id")
    autore(v, testo(post, "id_utente_owner"), testo(post, "pubblicacome_id_scuola"))
    val u = utente(testo(post, "id_utente_owner"))
    v.addProperty("flag_coach", u != null && testo(u, "flag_coach") == "1")
    v.addProperty("count_like", contaLike("post", id).toString())
    v.addProperty("numero_commenti", contaCommenti("post", id))
    v.addProperty("flag_like_utente", if (piace(uid, "post", id)) 1 else 0)
    v.addProperty("qty_files", post.getAsJsonArray("immagine")?.size() ?: 0)
    return v
}

/** A surf report as Segnalazione reads it. */
fun Archivio.vistaSegnalazione(s: JsonObject, uid: String): JsonObject {
    val v = s.deepCopy()
    val id = testo(s, "id_segnalazione")
    autore(v, testo(s, "id_utente"), testo(s, "pubblicacome_id_scuola"))
    val u = utente(testo(s, "id_utente"))
    v.addProperty("flag_coach", if (u != null && testo(u, "flag_coach") == "1") "true" else "false")
    v.addProperty("nome_spot", luogo(testo(s, "id_spot"))?.let { testo(it, "nome") } ?: "")
    v.addProperty("flag_previsione", false)
    for (campo in listOf("id_previsione", "p_giorno", "p_mareggiata", "p_vento", "p_periodo")) v.addProperty(campo, "")
    v.addProperty("count_like", contaLike("segnalazione", id))
    v.addProperty("numero_commenti", contaCommenti("segnalazione", id))
    v.addProperty("flag_like_utente", if (piace(uid, "segnalazione", id)) 1 else 0)
    return v
}

/** A forecast, which the app reads as a Segnalazione with flag_previsione set. */
fun Archivio.vistaPrevisione(p: JsonObject, uid: String): JsonObject {
    val v = p.deepCopy()
    val id = testo(p, "id_previsione")
    autore(v, testo(p, "id_utente"), testo(p, "pubblicacome_id_scuola"))
    val u = utente(testo(p, "id_utente"))
    v.addProperty("flag_coach", if (u != null && testo(u, "flag_coach") == "1") "true" else "false")
    // the reports-and-forecasts lists of spots and schools send a forecast's id as id_segnalazione too
    v.addProperty("id_segnalazione", id)
    v.addProperty("nome_spot", luogo(testo(p, "id_spot"))?.let { testo(it, "nome") } ?: "")
    v.addProperty("flag_previsione", true)
    for (campo in listOf("foto", "img_ratio", "video", "thumb_video", "thumb_video_ratio", "altezza_onda", "quality_onda", "affollamento"))
        if (!v.has(campo)) v.addProperty(campo, "")
    v.addProperty("count_like", contaLike("previsione", id))
    v.addProperty("numero_commenti", contaCommenti("previsione", id))
    v.addProperty("flag_like_utente", if (piace(uid, "previsione", id)) 1 else 0)
    return v
}

fun Archivio.vistaCommento(c: JsonObject): JsonObject {
    val v = c.deepCopy()
    autore(v, testo(c, "id_utente_owner"), testo(c, "pubblicacome_id_scuola"))
    // the comments' list reads null or "0" as written by the user themself
    if (testo(c, "pubblicacome_id_scuola").isEmpty()) v.addProperty("pubblicacome_id_scuola", "0")
    val u = utente(testo(c, "id_utente_owner"))
    v.addProperty("flag_coach", if (u != null && testo(u, "flag_coach") == "1") "1" else "0")
    return v
}

/** A spot as Spot reads it, for the asking user at a location. */
fun Archivio.vistaSpot(spot: JsonObject, uid: String, location: String = ""): JsonObject {
    val v = spot.deepCopy()
    val id = testo(spot, "id")
    val follower = tutti("preferiti").count { testo(it, "tipo") == "spot" && testo(it, "id") == id }
    v.addProperty("flag_preferito", if (seguito(uid, "spot", id)) "1" else "0")
    v.addProperty("distanza", distanza(location, spot))
    v.addProperty("count_followers", follower.toString())
    v.addProperty("count_preferiti", follower)
    v.addProperty("numero_segnalazioni", filtra("segnalazioni", "id_spot", id).size.toString())
    v.addProperty("numero_previsioni", filtra("previsioni", "id_spot", id).size.toString())
    v.addProperty("flag_owner", utentePerUid(uid)?.let { testo(it, "id_utente") == testo(spot, "id_utente_owner") } ?: false)
    v.addProperty("alert", tutti("alert").any { testo(it, "uid") == uid && testo(it, "id_spot") == id && testo(it, "status") != "0" })
    v.add("scuole_figlie", Archivio.lista(filtra("scuole", "id_home_spot", id).map { vistaScuola(it, uid, location, false) }))
    // BachecaInizio reads one picture (the first) as immagine
    v.add("dati_bacheca", Archivio.lista(filtra("post", "id_spot", id).map { p ->
        vistaPost(p, uid).apply { addProperty("immagine", p.getAsJsonArray("immagine")?.firstOrNull()?.asString ?: "") } }))
    return v
}

/** A school as Scuola reads it; with the home spot unless annidato is false. */
fun Archivio.vistaScuola(scuola: JsonObject, uid: String, location: String = "", annidato: Boolean = true): JsonObject {
    val v = scuola.deepCopy()
    val id = testo(scuola, "id")
    val idUtente = utentePerUid(uid)?.let { testo(it, "id_utente") } ?: ""
    val membro = filtra("membri", "id_scuola", id).firstOrNull { testo(it, "id_utente") == idUtente && testo(it, "flag_richiesta") == "0" }
    v.addProperty("count_preferiti", tutti("preferiti").count { testo(it, "tipo") == "scuola" && testo(it, "id") == id })
    v.addProperty("flag_preferito", if (seguito(uid, "scuola", id)) "1" else "0")
    v.addProperty("flag_owner_scuola", testo(scuola, "id_utente_owner") == idUtente && idUtente.isNotEmpty())
    v.addProperty("flag_admin_scuola", membro != null && testo(membro, "flag_admin") == "1")
    v.addProperty("flag_post_scuola", membro != null && testo(membro, "flag_post") == "1")
    v.addProperty("distanza", distanza(location, scuola))
    v.addProperty("numero_segnalazioni", filtra("segnalazioni", "pubblicacome_id_scuola", id).size.toString())
    v.addProperty("numero_previsioni", filtra("previsioni", "id_scuola", id).size.toString())
    v.add("membri_scuola", Archivio.lista(filtra("membri", "id_scuola", id).map { vistaMembro(it) }))
    val home = if (annidato) trova("spot", "id", testo(scuola, "id_home_spot")) else null
    v.add("home_spot", home?.let { vistaSpot(it, uid, location) })
    return v
}

fun Archivio.vistaMembro(m: JsonObject): JsonObject {
    val v = m.deepCopy()
    val u = utente(testo(m, "id_utente"))
    v.addProperty("nominativo_utente", if (u == null) "" else testo(u, "nome") + " " + testo(u, "cognome"))
    v.addProperty("firebase_uid", if (u == null) "" else testo(u, "uid"))
    v.addProperty("flag_coach", if (u == null) "0" else testo(u, "flag_coach"))
    v.addProperty("livello_surf", if (u == null) "0" else testo(u, "livello_surf"))
    v.addProperty("immagine", if (u == null) "" else testo(u, "immagine"))
    if (!v.has("flag_edit")) v.addProperty("flag_edit", "0")
    return v
}

fun JsonArray.oggetti(): List<JsonObject> = map { it.asJsonObject }
