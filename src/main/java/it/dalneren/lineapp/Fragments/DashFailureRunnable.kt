package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import it.dalneren.lineapp.R

/**
 * A dashboard request failed: the spinner stops, if the dashboard is still shown, and the request
 * error is toasted.
 */
class DashFailureRunnable(private val fragment: Fragment_dashboard) : Runnable {
    override fun run() {
        if (fragment.activity == null) return
        fragment.view?.findViewById<ProgressBar>(R.id.progress_bar_dash)?.visibility = View.GONE
        Toast.makeText(fragment.context, fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
    }
}
