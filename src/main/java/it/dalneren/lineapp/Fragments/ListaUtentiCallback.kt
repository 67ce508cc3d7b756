package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.UtentiSeguiti
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Reads the answer of a users-list route ({esito, utenti}) for Fragment_lista_utenti.
 */
class ListaUtentiCallback(val fragment: Fragment_lista_utenti, val tipoUrl: TipoUrl) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val jsonData = response.body?.string()
        val dati: UtentiSeguiti? = try {
            GsonBuilder().create().fromJson(jsonData, UtentiSeguiti::class.java)
        } catch (e: Exception) {
            null
        }
        val handler = Handler(Looper.getMainLooper())
        // The same id may belong to a forecast rather than a report: when the server knows no
        // report with it, the forecast's likes are asked.
        if (tipoUrl == TipoUrl.GETLIKESEGNALAZIONE && dati?.esito != "1") {
            handler.post { fragment.getUtenti(TipoUrl.GETLIKEPREVISIONE) }
            return
        }
        handler.post(ListaUtentiResponseRunnable(fragment, dati))
    }

    override fun onFailure(call: Call, e: IOException) {
        val handler = Handler(Looper.getMainLooper())
        handler.post(ListaUtentiResponseRunnable(fragment, null))
    }
}
