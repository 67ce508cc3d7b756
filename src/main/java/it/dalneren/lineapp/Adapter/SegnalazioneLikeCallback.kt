/*
 * An OkHttp Callback for a surf report like request. It reads the answer body on the OkHttp thread
 * and parses it into Dati with Gson. It then posts to the main looper the update of the report's
 * flag_like_utente, count_like and like views. A network failure only prints a message and changes
 * nothing.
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

class SegnalazioneLikeCallback(private val segnalazione: News, private val view: View) :
    Callback {
    override fun onResponse(call: Call, response: Response) {
        val body = response.body?.string()

        // Deserializza la stringa JSON in un oggetto Dati
        val gson = GsonBuilder().create()
        // Catching every exception turns a body that is not Dati JSON into null.
        val dati = try { gson.fromJson(body, Dati::class.java) } catch (e: Exception) { null }


        Handler(Looper.getMainLooper()).post {

            // A result other than "1", an error status or an answer that is not JSON leaves state
            // and views untouched.
            if(response.isSuccessful && dati?.esito == "1"){
                // 1 minus the flag toggles between "0" and "1". The branch below then reads the
                // new flag, so going from "0" to "1" adds one to count_like and selects the icon.
                segnalazione.flag_like_utente=(1-Integer.parseInt(segnalazione.flag_like_utente)).toString()
                if(segnalazione.flag_like_utente == "1"){
                    view.findViewById<ImageButton>(R.id.image_view_like_segnalazione).setImageResource(R.drawable.shaka_post_sel)
                    segnalazione.count_like++
                }else{
                    view.findViewById<ImageButton>(R.id.image_view_like_segnalazione).setImageResource(R.drawable.shaka_post)
                    segnalazione.count_like--
                }

                view.findViewById<TextView>(R.id.text_view_numero_like_segnalazione).text = segnalazione.count_like.toString()
            }

        }

    }

    override fun onFailure(call: Call, e: IOException) {
        println("Errore nell'esecuzione della richiesta")
    }


}
