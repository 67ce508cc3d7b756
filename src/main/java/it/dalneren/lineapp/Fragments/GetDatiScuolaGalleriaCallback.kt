package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Foto
import it.dalneren.lineapp.Model.Gallery

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer of GETGALLERYSPOT for a school, {gallery:[Foto]}: the media of the school's posts and
 * reports, added to lista, which GetDatiScuolaGalleriaRunnable shows in the info tab.
 */
class GetDatiScuolaGalleriaCallback(val fragment: Fragment_dettaglio_scuola_scuola, val lista: MutableList<Foto>) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val jsonData = response.body?.string()
        // Numeric JSON keys are renamed so they map to the _50, _150 and _750 fields
        var result = jsonData?.replace("\"50\"", "\"_50\"")
        result = result?.replace("\"150\"", "\"_150\"")
        result = result?.replace("\"750\"", "\"_750\"")
        val gallery = try {
            GsonBuilder().create().fromJson(result, Gallery::class.java)
        } catch (e: Exception) {
            null
        }
        gallery?.gallery?.let { lista.addAll(it) }
        Handler(Looper.getMainLooper()).post(GetDatiScuolaGalleriaRunnable(this))
    }

    override fun onFailure(call: Call, e: IOException) {
        // The gallery is secondary to the school's data: a failed request shows the empty gallery.
        Handler(Looper.getMainLooper()).post(GetDatiScuolaGalleriaRunnable(this))
    }
}
