/*
 * Handles a failed spot request on the fragment's views: it hides the progress bar, stops the
 * pull-to-refresh spinner and shows a short request-error toast. Every view is reached through
 * callback.fragment.requireView(), which throws if the fragment's view no longer exists.
 */
package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import it.dalneren.lineapp.R

internal class SpotsFailureRunnable(private var callback: SpotsCallback) : Runnable {

    override fun run() {
        if(callback.fragment.requireView().findViewById<ProgressBar>(R.id.progress_bar_tutti_testo)!=null) {
            callback.fragment.requireView().findViewById<ProgressBar>(R.id.progress_bar_tutti_testo).visibility = View.GONE
            callback.fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_spot).setRefreshing(false)
        }
        Toast.makeText(callback.fragment.context, callback.fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
    }

}
