package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.fragment.app.Fragment

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Bacheca
import it.dalneren.lineapp.Model.Dati
import it.dalneren.lineapp.Model.Segnalazione

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer to a like toggle on the comment screen of a post (Fragment_commento_generico) or of a
 * forecast (Fragment_commento_previsione); the image viewer's is ImpostaLikeCallback. The answer is
 * parsed as Dati and only esito "1" changes the like; a network failure shows a toast.
 */
class ImpostaLikePostPrevisioneCallback private constructor(
    val fragment: Fragment,
    val view: View,
    val bacheca: Bacheca?,
    val segnalazione: Segnalazione?
) : Callback {

    constructor(fragment: Fragment_commento_generico, view: View, bacheca: Bacheca) : this(fragment, view, bacheca, null)

    constructor(fragment: Fragment_commento_previsione, segnalazione: Segnalazione, view: View) : this(fragment, view, null, segnalazione)

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        val jsonData = response.body?.string()
        val dati: Dati? = GsonBuilder().create().fromJson(jsonData, Dati::class.java)
        Handler(Looper.getMainLooper()).post(ImpostaLikePostPrevisioneRunnable(this, dati?.esito ?: ""))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(ImpostaLikePostPrevisioneRunnable(this, null))
    }
}
