package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import it.dalneren.lineapp.R

/**
 * Hides the forecast spinner and shows the request error after a failed forecast request.
 */
internal class MeteoSpotFailureRunnable(private val callback: MeteoSpotCallback) : Runnable {
    override fun run() {
        if (!callback.fragment.isAdded) return
        callback.rootView.findViewById<ProgressBar>(R.id.progress_bar_spot_generale).visibility = View.GONE
        Toast.makeText(callback.fragment.context, callback.fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
    }
}
