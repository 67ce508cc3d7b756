package it.dalneren.lineapp.Fragments

import android.os.Handler
import android.os.Looper
import android.view.View

import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.ListaSettings

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer of GETDASHBOARDSETTINGS: sets fragment.settings, then ApplySettingsRunnable fills the
 * dialog's root view. An answer without settings, spots or questions, or a failed request, posts
 * RequestErrorToast instead.
 */
class GetSettingsCallback(val fragment: Fragment_dashboard_impostazioni, val view: View) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val json = response.body?.string()
        val settings = try {
            GsonBuilder().create().fromJson(json, ListaSettings::class.java)
        } catch (e: Exception) {
            null
        }
        // Gson leaves missing fields null whatever their declared type.
        @Suppress("SENSELESS_COMPARISON")
        if (settings?.settings == null || settings.spots == null || settings.questions == null) {
            Handler(Looper.getMainLooper()).post(RequestErrorToast(this))
            return
        }
        fragment.settings = settings
        Handler(Looper.getMainLooper()).post(ApplySettingsRunnable(this))
    }

    override fun onFailure(call: Call, e: IOException) {
        Handler(Looper.getMainLooper()).post(RequestErrorToast(this))
    }
}
