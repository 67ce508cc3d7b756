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
 * Handles the answer of GETGALLERYSPOT, {gallery:[Foto]}: the media of the spot's posts and
 * reports, added to lista, which GallerySpotResponseRunnable shows in the general tab.
 */
class GallerySpotCallback(val fragment: Fragment_dettaglio_spot_generale, val lista: ArrayList<Foto>) : Callback {

    @Throws(IOException::class)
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
        val handler = Handler(Looper.getMainLooper())
        handler.post(GallerySpotResponseRunnable(this))
    }

    override fun onFailure(call: Call, e: IOException) {
        // The gallery is secondary to the forecast: a failed request shows the empty gallery.
        val handler = Handler(Looper.getMainLooper())
        handler.post(GallerySpotResponseRunnable(this))
    }
}
