/*
 * An OkHttp Callback for a forecast like request. On a successful answer whose esito is "1", it
 * flips the forecast's like flag, moves count_like by one in the same direction and redraws the
 * forecast row's like icon and counter. The body is read and parsed on the OkHttp thread, and the
 * change is posted to the main looper, where views may be touched.
 */
package it.dalneren.lineapp.Adapter

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Dati
import it.dalneren.lineapp.Model.News
import it.dalneren.lineapp.R

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class PrevisioneLikeCallback(private val previsione: News, private val view: View) :
    Callback {
    override fun onResponse(call: Call, response: Response) {
        val body = response.body?.string()

        // Deserializza la stringa JSON in un oggetto Dati
        val gson = GsonBuilder().create()
        // A null body or unparsable text yields null instead of an exception.
        val dati = try { gson.fromJson(body, Dati::class.java) } catch (e: Exception) { null }


        Handler(Looper.getMainLooper()).post {

            // Only esito "1" in a successful answer changes anything.
            if(response.isSuccessful && dati?.esito == "1"){
                previsione.flag_like_utente=(1-Integer.parseInt(previsione.flag_like_utente)).toString()
                // The flag already holds the new value, so "1" means just liked: a count of 4
                // becomes 5.
                if(previsione.flag_like_utente == "1"){
                    view.findViewById<ImageButton>(R.id.image_view_like_previsione).setImageResource(R.drawable.shaka_post_sel)
                    previsione.count_like++
                }else{
                    view.findViewById<ImageButton>(R.id.image_view_like_previsione).setImageResource(R.drawable.shaka_post)
                    previsione.count_like--
                }

                view.findViewById<TextView>(R.id.text_view_numero_like_previsione).text = previsione.count_like.toString()
            }

        }

    }

    override fun onFailure(call: Call, e: IOException) {
        println("Errore nell'esecuzione della richiesta")
    }


}
