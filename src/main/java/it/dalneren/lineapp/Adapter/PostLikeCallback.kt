/*
 * An OkHttp Callback for a post like request that flips the post's like flag and count and redraws
 * the icon and counter in the given row view. onResponse reads and parses the body on the OkHttp
 * thread, then posts the change to the main looper, since views may only be touched there. A
 * failed request only prints a message.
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

class PostLikeCallback(private val bacheca: News,private val view: View) :
    Callback {
    override fun onResponse(call: Call, response: Response) {
        val body = response.body?.string()

        // Deserializza la stringa JSON in un oggetto Dati
        val gson = GsonBuilder().create()
        // A missing body or text that cannot be parsed leaves dati null, so the check below fails
        // and nothing changes.
        val dati = try { gson.fromJson(body, Dati::class.java) } catch (e: Exception) { null }


        Handler(Looper.getMainLooper()).post {

            // Any esito other than "1", an error status or an answer that is not JSON leaves the
            // flag, count and icon as they were.
            if(response.isSuccessful && dati?.esito == "1"){
                // Expects flag_like_utente to be "0" or "1": 1 - 0 gives "1", and 1 - 1 gives "0".
                bacheca.flag_like_utente=(1-Integer.parseInt(bacheca.flag_like_utente)).toString()

                // The flag already holds the new value, so "1" here means just liked, and the
                // count rises by one.
                if(bacheca.flag_like_utente == "1"){
                    view.findViewById<ImageButton>(R.id.image_view_like_bacheca_spot).setImageResource(R.drawable.shaka_post_sel)
                    bacheca.count_like++
                }else{
                    view.findViewById<ImageButton>(R.id.image_view_like_bacheca_spot).setImageResource(R.drawable.shaka_post)
                    bacheca.count_like--
                }

                view.findViewById<TextView>(R.id.text_view_numero_like_bacheca_spot).text = bacheca.count_like.toString()

            }

        }

    }

    override fun onFailure(call: Call, e: IOException) {
        println("Errore nell'esecuzione della richiesta")
    }


}
