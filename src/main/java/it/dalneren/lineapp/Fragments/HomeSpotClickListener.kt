/*
 * Each tap sends a POST to SETHOMESPOTSCUOLA with the user's uid, token and school together with
 * the spot id; on the main thread it then flips a local homeSpot flag and swaps the home button
 * icon. The flag starts from whether the user's school is among the spot's schools and flips only
 * on esito "1", so the icon follows the state the server confirmed rather than the tap itself.
 * Failures only show a toast.
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.Toast

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Dati
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

// Makes the spot the home spot of the user's school, or stops it being so (SETHOMESPOTSCUOLA), and
// updates the home button
class HomeSpotClickListener(private val fragment: Fragment_dettaglio_spot_generale, private val rootView: View) : View.OnClickListener {

    // The spot starts as home spot when the user's school is among its schools.
    private var homeSpot = fragment.spot.scuole_figlie.any { it.id == AppPreferences.id_scuola }

    override fun onClick(v: View) {
        val queryUrl = QueryUrl(TipoUrl.SETHOMESPOTSCUOLA)
        queryUrl.addParam("uid", AppPreferences.uid)
        queryUrl.addParam("token", AppPreferences.token)
        queryUrl.addParam("id_scuola", AppPreferences.id_scuola)
        queryUrl.addParam("id_spot", fragment.spot.id)
        val client = OkHttpClient()
        val requestBody = queryUrl.body.toRequestBody()
        val request = Request.Builder().method("POST", requestBody).url(queryUrl.urlCompleto).build()

        // enqueue runs these callbacks on an OkHttp worker thread, so every UI change below is
        // posted to the main looper.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(fragment.context, fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val json = response.body?.string()
                // An unreadable body becomes null and, like any esito other than "1", leaves the
                // button unchanged without a message.
                val dati = try {
                    GsonBuilder().create().fromJson(json, Dati::class.java)
                } catch (e: Exception) {
                    null
                }
                // Only esito "1" changes the button; the server toggles the school's home spot.
                if (dati?.esito == "1") {
                    Handler(Looper.getMainLooper()).post {
                        // The flag changes only on the main thread, so confirmed answers alternate
                        // the icon: starting from false, the first shows homespot_icon_sel and the
                        // second shows map_target.
                        homeSpot = !homeSpot
                        rootView.findViewById<ImageButton>(R.id.image_button_home_spot)
                            .setImageResource(if (homeSpot) R.drawable.homespot_icon_sel else R.drawable.map_target)
                    }
                }
            }
        })
    }
}
