/*
 * Shows a short request-error toast when a like request fails; the !! requires the fragment to
 * still have a context.
 */
package it.dalneren.lineapp.Fragments

import android.widget.Toast
import it.dalneren.lineapp.R

class ImpostaLikeFailureRunnable(val callback:ImpostaLikeCallback): Runnable {
    override fun run() {
        Toast
            .makeText(
                callback.fragment.context,
                callback.fragment.context!!.getString(R.string.request_error),
                Toast.LENGTH_SHORT
            )
            .show()

    }
}
