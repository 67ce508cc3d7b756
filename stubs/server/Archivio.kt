// Part of the backend stand-in (see StubServer.kt): the store. Collections of JSON records, loaded from every
// *.json file of the data folder (each file an object of named arrays; arrays of the same name are joined), and
// the uploaded files, kept in memory and served under {server}/file/<name>.
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

class Archivio(private val cartella: File) {
    private val collezioni = mutableMapOf<String, MutableList<JsonObject>>()
    private val caricati = mutableMapOf<String, ByteArray>()
    private var contatore = 1000

    init {
        cartella.listFiles { f -> f.name.endsWith(".json") }?.sortedBy { it.name }?.forEach { f ->
            val radice = JsonParser.parseString(f.readText()).asJsonObject
            for ((nome, valori) in radice.entrySet())
                valori.asJsonArray.forEach { tutti(nome).add(it.asJsonObject) }
        }
    }

    fun tutti(collezione: String): MutableList<JsonObject> = collezioni.getOrPut(collezione) { mutableListOf() }

    fun trova(collezione: String, campo: String, valore: String): JsonObject? =
        tutti(collezione).firstOrNull { testo(it, campo) == valore }

    fun filtra(collezione: String, campo: String, valore: String): List<JsonObject> =
        tutti(collezione).filter { testo(it, campo) == valore }

    /** Adds the record, giving it a new id in the named field when it has none. */
    fun aggiungi(collezione: String, record: JsonObject, campoId: String = "id"): JsonObject {
        if (!record.has(campoId)) record.addProperty(campoId, nuovoId())
        tutti(collezione).add(record)
        return record
    }

    fun rimuovi(collezione: String, campo: String, valore: String): Boolean =
        tutti(collezione).removeIf { testo(it, campo) == valore }

    fun nuovoId(): String = (++contatore).toString()

    /** Keeps an uploaded file and returns the URL it is served at. */
    fun salvaFile(nome: String, dati: ByteArray): String {
        val chiave = nuovoId() + "_" + nome.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_")
        caricati[chiave] = dati
        return "{server}/file/$chiave"
    }

    fun leggiFile(chiave: String): ByteArray? =
        caricati[chiave] ?: File(cartella, "file/" + chiave).takeIf { it.isFile && !chiave.contains("..") }?.readBytes()

    companion object {
        fun testo(record: JsonObject, campo: String): String {
            val v: JsonElement = record.get(campo) ?: return ""
            return if (v.isJsonPrimitive) v.asString else if (v.isJsonNull) "" else v.toString()
        }

        fun copia(record: JsonObject): JsonObject = record.deepCopy()

        fun lista(elementi: Iterable<JsonElement>): JsonArray = JsonArray().also { a -> elementi.forEach { a.add(it) } }
    }
}
