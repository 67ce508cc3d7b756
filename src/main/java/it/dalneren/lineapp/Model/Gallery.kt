package it.dalneren.lineapp.Model

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Fragments.Media
import it.dalneren.lineapp.Fragments.TipoFile

import org.json.JSONObject

/**
 * Holder whose only field is the list of Foto entries.
 */
class Gallery(val gallery:List<Foto>) {

    /**
     * The media of the gallery as the viewer shows them: a video with its _50 picture as preview,
     * an image at its largest size (_750) with no preview. ordine comes from each Foto.
     */
    val listaMedia: List<Media>
        get() = gallery.map {
            if (!it.video.isNullOrEmpty()) Media(it.video, it._50, TipoFile.VIDEO, it.ordine)
            else Media(it._750, null, TipoFile.IMMAGINE, it.ordine)
        }

    companion object {
        /**
         * Reads one element of a detail answer's "galleria" array, {"gallery":[Foto]}. The numeric
         * keys "50", "150" and "750" are renamed to the _50, _150 and _750 fields, as
         * MostraFotoCallback does.
         */
        fun fromJsonGallery(json: JSONObject): Gallery {
            val testo = json.toString()
                .replace("\"50\"", "\"_50\"")
                .replace("\"150\"", "\"_150\"")
                .replace("\"750\"", "\"_750\"")
            val gallery = GsonBuilder().create().fromJson(testo, Gallery::class.java)
            // An element without a "gallery" key gives an empty gallery.
            @Suppress("SENSELESS_COMPARISON")
            return if (gallery.gallery == null) Gallery(listOf()) else gallery
        }
    }
}
