/*
 * Tapping the follow button sends a SETPREFERITO POST with the user's uid and token and the spot
 * id, using OkHttp asynchronously. Both callbacks run on an OkHttp worker thread, so every Toast
 * and view change is posted to the main looper through a Handler. A transport failure only shows a
 * toast. A response whose esito is "1" flips the local flag, restyles the button, adjusts the
 * follower counter held on Fragment_dettaglio_spot_generale's companion and clears the cached
 * lists in Fragment_spot. Any other esito changes nothing.
 */
package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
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

// Toggles the "followed" state of the spot on the server and updates the button and follower count
class FollowClickListener(private val fragment: Fragment_dettaglio_spot_generale) : View.OnClickListener {
    override fun onClick(v: View) {
        val queryUrl = QueryUrl(TipoUrl.SETPREFERITO)
        queryUrl.addParam("uid", AppPreferences.uid)
        queryUrl.addParam("token", AppPreferences.token)
        queryUrl.addParam("id_spot", fragment.spot.id)
        val client = OkHttpClient()
        // The form body built by QueryUrl from the added params becomes the POST body, and
        // urlCompleto supplies the target address.
        val requestBody = queryUrl.body.toRequestBody()
        val request = Request.Builder().method("POST", requestBody).url(queryUrl.urlCompleto).build()

        // enqueue returns at once, and the button stays usable while the request is in flight.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        Toast.makeText(fragment.context, fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
                    }
                })
            }

            override fun onResponse(call: Call, response: Response) {
                // The whole body is read into a string once and parsed into Dati, and only its
                // esito field is examined.
                val json = response.body?.string()
                val dati = GsonBuilder().create().fromJson(json, Dati::class.java)
                // Only "1" has a branch, so any other value ends the callback without feedback.
                when (dati.esito) {
                    "1" -> {
                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                // flag_preferito is a string: "true" or "1" means followed (as the
                                // detail shows it), so it becomes "false" and the count is
                                // decremented; any other value becomes "true".
                                if (fragment.spot.flag_preferito != "true" && fragment.spot.flag_preferito != "1") {
                                    fragment.spot.flag_preferito = "true"
                                    // requireView() needs the fragment's view to still exist when
                                    // this runnable runs, otherwise it throws
                                    // IllegalStateException.
                                    fragment.requireView().findViewById<Button>(R.id.button_dettaglio_spot_segui).setBackgroundResource(R.drawable.btn_following)
                                    fragment.requireView().findViewById<Button>(R.id.button_dettaglio_spot_segui).text = "Following"
                                    // The counter is a companion field, so it is shared by every
                                    // instance of the detail fragment; for example, 12 becomes 13
                                    // here.
                                    Fragment_dettaglio_spot_generale.numero_followers = Fragment_dettaglio_spot_generale.numero_followers + 1
                                } else {
                                    fragment.spot.flag_preferito = "false"
                                    fragment.requireView().findViewById<Button>(R.id.button_dettaglio_spot_segui).setBackgroundResource(R.drawable.btn_follow)
                                    fragment.requireView().findViewById<Button>(R.id.button_dettaglio_spot_segui).text = "Follow"
                                    Fragment_dettaglio_spot_generale.numero_followers = Fragment_dettaglio_spot_generale.numero_followers - 1
                                }
                                // Cached spot lists are stale after a follow change
                                Fragment_spot.datiSpotSeguiti = null
                                Fragment_spot.datiSpot = null
                                // The label is rebuilt from the shared counter after either
                                // branch, so 13 shows as "13 followers".
                                fragment.requireView().findViewById<TextView>(R.id.text_view_dettaglio_spot_numero_followers).setText("${Fragment_dettaglio_spot_generale.numero_followers.toString()} followers")
                            }
                        })
                    }
                }
            }
        })
    }
}
