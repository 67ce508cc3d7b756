/*
 * Ends the avatar upload on the main thread. Unless the fragment is detached, it hides the
 * spinner, and any esito other than "1", null included, shows the request-error toast.
 */
package it.dalneren.lineapp.Fragments

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import it.dalneren.lineapp.R

internal class AvatarUploadRunnable(private val fragment: Fragment_edit_profilo, private val esito: String?) : Runnable {
    override fun run() {
        if (!fragment.isAdded) return
        fragment.view?.findViewById<ProgressBar>(R.id.progress_bar_update_profilo)?.visibility = View.GONE
        if (esito != "1") {
            Toast.makeText(fragment.context, fragment.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
        }
    }
}
