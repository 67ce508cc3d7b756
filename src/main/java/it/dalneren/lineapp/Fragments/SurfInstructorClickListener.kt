/*
 * Sends the new state of the surf-instructor switch to the server as soon as it is tapped, before
 * any answer arrives. SurfInstructorCallback and SurfInstructorRunnable later keep that state or
 * revert it.
 */
package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.Switch

import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The "surf instructor" switch of Fragment_edit_profilo: stores the new state with
 * modutentestatuscoach (flag_coach "1" or "0").
 */
class SurfInstructorClickListener(val fragment: Fragment_edit_profilo, val view: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        // A Switch has already toggled when its click listener runs, so isChecked is the state
        // being asked for: checked sends "1", unchecked "0".
        val flagCoach = if ((v as Switch).isChecked) "1" else "0"
        val query = QueryUrl(TipoUrl.MODUTENTESTATUSCOACH)
        query.addParam("uid", AppPreferences.uid)
        query.addParam("token", AppPreferences.token)
        query.addParam("flag_coach", flagCoach)
        val request = Request.Builder().method("POST", query.body.toRequestBody()).url(query.urlCompleto).build()
        // The listener itself goes into the callback, so the runnable can reach the fragment and
        // the view through it.
        OkHttpClient().newCall(request).enqueue(SurfInstructorCallback(this, flagCoach))
    }
}
