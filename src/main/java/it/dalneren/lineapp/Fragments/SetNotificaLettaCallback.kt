package it.dalneren.lineapp.Fragments

import android.util.Log

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer to SETNOTIFICALETTA. The row was already shown as read, so the answer is not read and a
 * failure is only logged.
 */
class SetNotificaLettaCallback : Callback {

    override fun onResponse(call: Call, response: Response) {
        response.close()
    }

    override fun onFailure(call: Call, e: IOException) {
        Log.e("NOTIFICHE", "setnotificaletta: ${e.message}")
    }
}
