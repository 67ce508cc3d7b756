package it.dalneren.lineapp.Fragments

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Answer of SETPREFERENZEDASHBOARDCOMUNICAZIONE. The activity opens whatever the answer, so there
 * is nothing to show: the body is only read, which releases the connection.
 */
class SetPreferenzaCallback(val fragment: Fragment_dashboard) : Callback {

    override fun onResponse(call: Call, response: Response) {
        response.body?.string()
    }

    override fun onFailure(call: Call, e: IOException) {
    }
}
