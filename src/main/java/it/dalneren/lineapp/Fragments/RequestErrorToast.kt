package it.dalneren.lineapp.Fragments

import android.widget.Toast
import it.dalneren.lineapp.R

/**
 * Toast needs a Looper thread, so this runs as a posted Runnable.
 */
class RequestErrorToast(private val callback: SettingsCallback) : Runnable {
        override fun run() {
            Toast.makeText(
                callback.fragment.context_2,
                callback.fragment.context_2.getString(R.string.request_error),
                Toast.LENGTH_SHORT
            ).show()

        }
    }
