package it.dalneren.lineapp.Fragments

import android.content.Context
import android.graphics.Bitmap

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

import org.json.JSONObject

/**
 * Generated equals compares the ByteArray stream by reference, not by its content.
 */
data class FileUpload(var idFoto : String,
                      var idPost : String,
                      var tipo:TipoFile,
                      var stream:ByteArray?,
                      var thumb : Bitmap?,
                      var nuovo:Boolean,
                      var videoPath:String) {

    /**
     * Address of a medium already on the server (empty for a new one): AddedImageAdapter shows it
     * in place of thumb.
     */
    var url: String = ""

    /**
     * A medium already stored with the post, from an item of GETBACHECAPOSTDETTAGLIO: id, id_post,
     * tipo ("video" or an image), thumb and full (its address). It is not sent again (nuovo false);
     * thumb is a placeholder until the address is loaded.
     */
    constructor(json: JSONObject, context: Context) : this(
        json.optString("id"),
        json.optString("id_post"),
        if (json.optString("tipo") == "video") TipoFile.VIDEO else TipoFile.IMMAGINE,
        null,
        ContextCompat.getDrawable(context, android.R.drawable.ic_menu_gallery)?.toBitmap(),
        false,
        ""
    ) {
        url = json.optString("full", json.optString("thumb"))
    }
}
