package it.dalneren.lineapp.Fragments

import android.view.View

import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The dashboard bell: tells the server the user has seen it (SETDASHBOARDCAMPANELLA), and
 * CampanellaCallback hides it once the server has cleared the flag.
 */
class NotificaClickListener(val fragment: Fragment_dashboard) : View.OnClickListener {
    override fun onClick(v: View?) {
        val urlRequest = QueryUrl(TipoUrl.SETDASHBOARDCAMPANELLA)
        urlRequest.addParam("uid", AppPreferences.uid)
        urlRequest.addParam("token", AppPreferences.token)
        val request = Request.Builder()
            .method("POST", urlRequest.body.toRequestBody(null))
            .url(urlRequest.urlCompleto)
            .build()
        OkHttpClient().newCall(request).enqueue(CampanellaCallback(fragment))
    }
}
