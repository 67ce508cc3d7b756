/*
 * A contact form. inviaMessaggio checks the message, locks the send button and posts uid, token,
 * reply address, subject and message to SENDMESSAGGIO. InviaMessaggioCallback then calls
 * messaggioInviato on the main thread, which unlocks the form and either closes the screen or
 * shows the error. The button stays disabled between the two calls, so a second tap cannot send
 * again until the answer arrives.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The contact form of the profile section: reply address, subject and message, sent with
 * sendmessaggio.
 */
class Fragment_profilo_dettaglio_contattaci : Fragment() {

    /**
     * Set in onAttach; the cast requires an AppCompatActivity host.
     */
    lateinit var context: AppCompatActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context as AppCompatActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_profilo_dettaglio_contattaci, container, false)
        rootView.findViewById<ImageButton>(R.id.image_button_indietro_contattaci).setOnClickListener {
            context.supportFragmentManager.popBackStack()
        }
        // The reply address starts as the stored email and may be edited before sending.
        rootView.findViewById<EditText>(R.id.edit_text_contattaci_email).setText(AppPreferences.email)
        rootView.findViewById<Button>(R.id.button_contattaci_invia).setOnClickListener {
            inviaMessaggio(rootView)
        }
        return rootView
    }

    private fun inviaMessaggio(rootView: View) {
        val messaggio = rootView.findViewById<EditText>(R.id.edit_text_contattaci_messaggio).text.toString()
        // Only the message is required; an empty address or subject is sent as it is.
        if (messaggio.isBlank()) {
            Toast.makeText(context, context.getString(R.string.contattaci_messaggio_vuoto), Toast.LENGTH_SHORT).show()
            return
        }
        rootView.findViewById<ProgressBar>(R.id.progress_bar_contattaci).visibility = View.VISIBLE
        // Re-enabled only in messaggioInviato, so a second tap cannot send a duplicate while the
        // request is pending.
        rootView.findViewById<Button>(R.id.button_contattaci_invia).isEnabled = false

        val url = QueryUrl(TipoUrl.SENDMESSAGGIO)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("email", rootView.findViewById<EditText>(R.id.edit_text_contattaci_email).text.toString())
        url.addParam("oggetto", rootView.findViewById<EditText>(R.id.edit_text_contattaci_oggetto).text.toString())
        url.addParam("messaggio", messaggio)

        val request = Request.Builder().method("POST", url.body.toRequestBody()).url(url.urlCompleto).build()
        OkHttpClient().newCall(request).enqueue(InviaMessaggioCallback(this))
    }

    /**
     * Runs on the main thread with the server's esito, or null when the message could not be sent.
     */
    fun messaggioInviato(esito: String?) {
        // The view is gone if the user left the screen before the answer arrived; nothing is shown
        // then.
        val rootView = view ?: return
        rootView.findViewById<ProgressBar>(R.id.progress_bar_contattaci).visibility = View.GONE
        rootView.findViewById<Button>(R.id.button_contattaci_invia).isEnabled = true
        // Anything but "1", null included, keeps the form and its text so the user can try again.
        if (esito == "1") {
            Toast.makeText(context, context.getString(R.string.contattaci_inviato), Toast.LENGTH_SHORT).show()
            context.supportFragmentManager.popBackStack()
        } else {
            Toast.makeText(context, context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
        }
    }
}
