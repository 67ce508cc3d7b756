package it.dalneren.lineapp.Model

import org.json.JSONObject

/**
 * One surfbook item of a user (a session filmed or photographed at a spot), as getsurfbook sends
 * it: the spot, the time already shifted to the requested fuso_orario, a picture and an optional
 * video.
 */
class SurfBook {
    var id: String = ""
    var id_spot: String = ""
    var nome_spot: String = ""
    var datatempo: String = ""
    var immagine: String = ""
    var video: String = ""

    /**
     * A key missing from the object, or null, leaves the field empty.
     */
    fun findData(json: JSONObject) {
        id = testo(json, "id")
        id_spot = testo(json, "id_spot")
        nome_spot = testo(json, "nome_spot")
        datatempo = testo(json, "datatempo")
        immagine = testo(json, "immagine")
        video = testo(json, "video")
    }

    private fun testo(json: JSONObject, chiave: String): String =
        if (json.isNull(chiave)) "" else json.optString(chiave)
}
