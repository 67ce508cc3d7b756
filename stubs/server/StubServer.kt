// Stand-in for the app's backend (POST index.php?r=api/rest/<action>), which can't be had here: a small HTTP
// server on 127.0.0.1 that answers the routes the app calls from its own store (Archivio), seeded from the JSON
// files in stubs/server/dati. What the app sends is stored and shows up in later answers; uploads are kept and
// served back by URL. start() points the app at it through the "lineapp.server" system property read by QueryUrl.
package stubs.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** A request: its JSON (or multipart text) fields, and the files of a multipart upload. */
class Richiesta(val azione: String, val parametri: JsonObject, val file: Map<String, FileCaricato>) {
    /** A field as text: strings as they are, raw JSON values (numbers, arrays) as written. */
    fun testo(nome: String): String {
        val v = parametri.get(nome) ?: return ""
        return if (v.isJsonPrimitive) v.asString else if (v.isJsonNull) "" else v.toString()
    }
}

class FileCaricato(val nomeFile: String, val tipo: String, val dati: ByteArray)

class StubServer(cartellaDati: File = File("stubs/server/dati")) {
    val archivio = Archivio(cartellaDati)
    private val rotte = mutableMapOf<String, (Richiesta) -> Any?>()
    private val gson = GsonBuilder().serializeNulls().create()
    private val http: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Base address the app is pointed at, ending in "/". */
    val indirizzo: String get() = "http://127.0.0.1:" + http.address.port + "/"

    /** Actions received, in order (for checking what the app asked). */
    val azioniRicevute: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    init {
        registraRotteUtente(this)
        registraRotteComuni(this)
        registraRotteProfilo(this)
        registraRotteNews(this)
        registraRotteDashboard(this)
        registraRotteSpot(this)
        http.createContext("/") { scambio -> synchronized(archivio) { gestisci(scambio) } }
    }

    fun rotta(azione: String, gestore: (Richiesta) -> Any?) {
        rotte[azione] = gestore
    }

    fun start(): StubServer {
        http.start()
        System.setProperty("lineapp.server", indirizzo)
        return this
    }

    fun stop() {
        System.clearProperty("lineapp.server")
        http.stop(0)
    }

    private fun gestisci(scambio: HttpExchange) {
        try {
            val percorso = scambio.requestURI.path
            if (scambio.requestMethod == "GET" && percorso.startsWith("/file/")) {
                val dati = archivio.leggiFile(percorso.removePrefix("/file/"))
                if (dati == null) rispondi(scambio, 404, "".toByteArray(), "text/plain")
                else rispondi(scambio, 200, dati, tipoFile(percorso))
                return
            }
            val azione = (scambio.requestURI.query ?: "").split("&")
                .firstOrNull { it.startsWith("r=api/rest/") }?.removePrefix("r=api/rest/") ?: ""
            val gestore = rotte[azione]
            if (gestore == null) {
                rispondi(scambio, 404, "{\"esito\":\"0\",\"reason\":\"azione sconosciuta\"}".toByteArray(), "application/json")
                return
            }
            azioniRicevute.add(azione)
            val corpo = scambio.requestBody.readBytes()
            val tipo = scambio.requestHeaders.getFirst("Content-Type") ?: ""
            val richiesta = if (tipo.startsWith("multipart/")) Multipart.leggi(azione, tipo, corpo)
            else Richiesta(azione, leggiJson(String(corpo, Charsets.UTF_8)), emptyMap())
            val risposta = gestore(richiesta)
            val testo = (if (risposta is String) risposta else gson.toJson(risposta)).replace("{server}/", indirizzo)
            rispondi(scambio, 200, testo.toByteArray(Charsets.UTF_8), "application/json")
        } catch (e: Exception) {
            e.printStackTrace()
            rispondi(scambio, 500, ("{\"esito\":\"0\",\"reason\":\"" + e + "\"}").toByteArray(), "application/json")
        }
    }

    private fun leggiJson(testo: String): JsonObject {
        if (testo.isBlank()) return JsonObject()
        val e: JsonElement = JsonParser.parseString(testo)
        return if (e.isJsonObject) e.asJsonObject else JsonObject()
    }

    private fun tipoFile(percorso: String) = when (percorso.substringAfterLast('.').lowercase()) {
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "mp4" -> "video/mp4"
        else -> "application/octet-stream"
    }

    private fun rispondi(scambio: HttpExchange, codice: Int, dati: ByteArray, tipo: String) {
        scambio.responseHeaders.add("Content-Type", tipo)
        scambio.sendResponseHeaders(codice, dati.size.toLong())
        scambio.responseBody.use { it.write(dati) }
    }
}

/** Reads multipart/form-data bodies: text parts become fields, file parts become FileCaricato (a repeated name gets its count appended). */
object Multipart {
    fun leggi(azione: String, tipo: String, corpo: ByteArray): Richiesta {
        val confine = ("--" + tipo.substringAfter("boundary=").trim('"')).toByteArray()
        val campi = JsonObject()
        val file = mutableMapOf<String, FileCaricato>()
        var inizio = indice(corpo, confine, 0)
        while (inizio >= 0) {
            val da = inizio + confine.size + 2
            val fine = indice(corpo, confine, da)
            if (fine < 0) break
            val parte = corpo.copyOfRange(da, fine - 2)
            val separa = indice(parte, "\r\n\r\n".toByteArray(), 0)
            if (separa > 0) {
                val intestazioni = String(parte, 0, separa, Charsets.UTF_8)
                val dati = parte.copyOfRange(separa + 4, parte.size)
                val nome = Regex("name=\"([^\"]*)\"").find(intestazioni)?.groupValues?.get(1) ?: ""
                val nomeFile = Regex("filename=\"([^\"]*)\"").find(intestazioni)?.groupValues?.get(1)
                if (nomeFile == null) campi.addProperty(nome, String(dati, Charsets.UTF_8))
                else file[if (nome in file) nome + file.size else nome] = FileCaricato(nomeFile,
                    Regex("Content-Type: *(\\S+)", RegexOption.IGNORE_CASE).find(intestazioni)?.groupValues?.get(1) ?: "", dati)
            }
            inizio = fine
        }
        return Richiesta(azione, campi, file)
    }

    private fun indice(dati: ByteArray, cerca: ByteArray, da: Int): Int {
        var i = da
        while (i <= dati.size - cerca.size) {
            var j = 0
            while (j < cerca.size && dati[i + j] == cerca[j]) j++
            if (j == cerca.size) return i
            i++
        }
        return -1
    }
}
