package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.gson.GsonBuilder
import it.dalneren.lineapp.Model.Dati
import java.io.IOException
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

// Handles the server response to the like request
class ImpostaLikeCallback(val fragment:Fragment_dettaglio_spot_mostra_immagine_gallery, val flagLike: Ref.IntRef, val countLike : Ref.ObjectRef<String?>, val view: View) : Callback {
    /**
     * OkHttp calls this on a background thread, so the body is read and parsed here and only the
     * view update is posted to the main looper.
     */
    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        val jsonData = response.body?.string()
        val gson = GsonBuilder().create()
        val dati = try { gson.fromJson(jsonData, Dati::class.java) } catch (e: Exception) { null }


        // Views may only be touched on the main thread, so the parsed result is handed to a posted
        // Runnable; an error status or an answer that is not JSON shows the failure toast.
        val handler = Handler(Looper.getMainLooper())
        if (response.isSuccessful && dati != null) handler.post(ImpostaLikeResponseRunnable(this, dati))
        else handler.post(ImpostaLikeFailureRunnable(this))
    }

    /**
     * A network failure shows an error toast, also posted to the main thread.
     */
    override fun onFailure(call: Call, e: IOException) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(ImpostaLikeFailureRunnable(this))
    }
}
