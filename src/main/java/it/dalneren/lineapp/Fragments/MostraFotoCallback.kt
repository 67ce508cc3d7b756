/*
 * Parses the server's gallery JSON into the fragment's gallery and appends one Media item per
 * entry to its listaMedia, all on the network thread. Only after the list is complete is
 * MostraFotoResponseRunnable posted to the main looper to read it and update views; a network
 * failure posts MostraFotoFailureRunnable instead.
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.gson.GsonBuilder
import it.dalneren.lineapp.Model.Gallery
import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MostraFotoCallback(val fragment:Fragment_dettaglio_spot_mostra_immagine_gallery, val soloVideoDaSegnalazione: Ref.BooleanRef, val view:View): Callback {
    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        val jsonData = response.body?.string()
        val gson = GsonBuilder().create()
        // Numeric JSON keys are renamed so they map to the _50, _150 and _750 fields
        var result = jsonData?.replace("\"50\"", "\"_50\"")
        result = result?.replace("\"150\"", "\"_150\"")
        result = result?.replace("\"750\"", "\"_750\"")
        fragment.gallery = gson.fromJson(result, Gallery::class.java)

        //CARICO LE MIA FOTO
        for (i in 0..fragment.gallery.gallery.size-1) {

            // Any gallery entry clears the flag, so the block below runs only when the gallery is
            // empty and the flag came in true.
            soloVideoDaSegnalazione.element=false

            //Se è presente un video lo aggiungo con la sua anteprima, altrimenti aggiungo l'immagine
            if(fragment.gallery.gallery.get(i).video.equals("")==false)
            {
                // A non-empty video gives a VIDEO item previewed by the entry's _50 value;
                // otherwise the _150 value becomes the image path.
                fragment.listaMedia.add(Media(fragment.gallery.gallery.get(i).video,fragment.gallery.gallery.get(i)._50, TipoFile.VIDEO))
            }
            else {
                fragment.listaMedia.add(Media(fragment.gallery.gallery.get(i)._150, null, TipoFile.IMMAGINE))
            }
        }

        if(soloVideoDaSegnalazione.element)
        {
            val videoPath = fragment.video
            // The fragment's own video is added only when its path is non-empty, with an empty
            // preview.
            if (videoPath.isNullOrEmpty()==false) {
                soloVideoDaSegnalazione.element = true
                fragment.listaMedia.add(Media(fragment.video!!, "", TipoFile.VIDEO))
            }
        }

        val handler = Handler(Looper.getMainLooper())
        handler.post(MostraFotoResponseRunnable(this))
    }



    override fun onFailure(call: Call, e: IOException) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(MostraFotoFailureRunnable(this))
    }
}
