// Part of the backend stand-in (see StubServer.kt): the profile area's routes: a user's surfbook, editing the
// profile (data, coach status, countries), deleting the account, a coach's certificates (brevetti) and the
// contact form's messages.
package stubs.server

import com.google.gson.JsonObject
import stubs.server.Archivio.Companion.lista
import stubs.server.Archivio.Companion.testo

fun registraRotteProfilo(server: StubServer) {
    val a = server.archivio

    // surfbook items are stored with the time in UTC and sent shifted by fuso_orario hours
    server.rotta("getsurfbook") { r ->
        val u = a.utenteDa(r.testo("id_utente_view")) ?: return@rotta JsonObject().apply { addProperty("status", 0) }
        val ore = r.testo("fuso_orario").toIntOrNull() ?: 0
        val voci = a.filtra("surfbook", "id_utente", testo(u, "id_utente")).sortedByDescending { data(testo(it, "datatempo")) }.map {
            it.deepCopy().apply {
                addProperty("nome_spot", a.luogo(testo(it, "id_spot"))?.let { s -> testo(s, "nome") } ?: "")
                addProperty("datatempo", java.text.SimpleDateFormat("yyyy-M-dd H:mm:ss").format(java.util.Date(data(testo(it, "datatempo")) + ore * 3_600_000L)))
            }
        }
        JsonObject().apply { addProperty("status", if (voci.isEmpty()) 0 else 1); add("data", lista(voci)) }
    }

    server.rotta("getcountries") { _ -> esito("1").apply { add("dati", lista(a.tutti("paesi"))) } }

    // nazione carries the ISO code of the chosen country ("" keeps none)
    server.rotta("modutente") { r ->
        val u = a.utentePerUid(r.testo("uid")) ?: return@rotta esito("0")
        for (campo in listOf("nome", "cognome", "frase_presentazione", "livello_surf")) u.addProperty(campo, r.testo(campo))
        u.addProperty("iso_nazione", r.testo("nazione"))
        u.addProperty("nazione", a.trova("paesi", "iso_code_2", r.testo("nazione"))?.let { testo(it, "name") } ?: "")
        esito("1")
    }

    server.rotta("modutentestatuscoach") { r ->
        val u = a.utentePerUid(r.testo("uid")) ?: return@rotta esito("0")
        if (r.testo("flag_coach") !in listOf("0", "1")) return@rotta esito("0")
        u.addProperty("flag_coach", r.testo("flag_coach"))
        esito("1")
    }

    // the account goes with what it follows, likes and certifies, and its followers' follows of it
    server.rotta("delutente") { r ->
        val u = a.utentePerUid(r.testo("uid")) ?: return@rotta esito("0")
        val idUtente = testo(u, "id_utente")
        a.tutti("utenti").remove(u)
        for (c in listOf("follow_utenti", "preferiti", "like")) a.rimuovi(c, "uid", r.testo("uid"))
        a.rimuovi("follow_utenti", "id_utente", idUtente)
        a.rimuovi("brevetti", "id_utente", idUtente)
        esito("1")
    }

    // certificates: id_utente of getbrevetti is the coach, given as uid or id_utente
    server.rotta("getbrevetti") { r ->
        val u = a.utenteDa(r.testo("id_utente")) ?: return@rotta esito("0")
        esito("1").apply { add("dati", lista(a.filtra("brevetti", "id_utente", testo(u, "id_utente")).map { it.deepCopy().apply { remove("id_utente") } })) }
    }
    fun salva(b: JsonObject, r: Richiesta): JsonObject {
        if (r.testo("nome_brevetto").isBlank() || r.testo("tipo_brevetto").toIntOrNull() !in 1..6) return esito("0")
        b.addProperty("tipo_brevetto", r.testo("tipo_brevetto"))
        b.addProperty("nome_brevetto", r.testo("nome_brevetto"))
        r.file["file"]?.let { b.addProperty("file", a.salvaFile(it.nomeFile, it.dati)) }
        if (!b.has("file")) b.addProperty("file", "")
        return esito("1").apply { addProperty("id_brevetto", testo(b, "id_brevetto")) }
    }
    fun mioBrevetto(r: Richiesta): JsonObject? {
        val u = a.utentePerUid(r.testo("uid")) ?: return null
        return a.filtra("brevetti", "id_brevetto", r.testo("id_brevetto")).firstOrNull { testo(it, "id_utente") == testo(u, "id_utente") }
    }
    server.rotta("setbrevetto") { r ->
        val u = a.utentePerUid(r.testo("uid")) ?: return@rotta esito("0")
        val b = JsonObject().apply { addProperty("id_brevetto", a.nuovoId()); addProperty("id_utente", testo(u, "id_utente")) }
        salva(b, r).also { if (testo(it, "esito") == "1") a.tutti("brevetti").add(b) }
    }
    server.rotta("modbrevetto") { r -> mioBrevetto(r)?.let { salva(it, r) } ?: esito("0") }
    server.rotta("delbrevetto") { r ->
        val b = mioBrevetto(r) ?: return@rotta esito("0")
        a.tutti("brevetti").remove(b)
        esito("1")
    }

    server.rotta("sendmessaggio") { r ->
        if (a.utentePerUid(r.testo("uid")) == null || r.testo("messaggio").isBlank()) return@rotta esito("0")
        a.aggiungi("messaggi", JsonObject().apply {
            for (campo in listOf("uid", "email", "oggetto", "messaggio")) addProperty(campo, r.testo(campo))
            addProperty("datatempo", adesso())
        })
        esito("1")
    }
}
