/*
 * The accept button first requires the checkbox. With nobody signed in, it then creates a Firebase
 * email account, registers it with SETUTENTE and stores consent; otherwise it stores consent
 * straight away. Every server call goes through invia, which adds uid and token and continues only
 * on esito "1". Any other answer, or a network failure, goes to errore.
 */
package it.dalneren.lineapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.auth.FirebaseAuth
import com.google.gson.GsonBuilder

import it.dalneren.lineapp.Model.Esito
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.IOException

import kotlinx.android.synthetic.main.activity_privacy.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Privacy consent. Opened by the register link (nobody signed in: a new email account is made
 * first, then registered with setutente) and when the profile answers reason "1". Once consent is
 * stored with setutenteprofilogdpr the splash chain (profile, config, MainActivity) runs again.
 */
class PrivacyActivity : AppCompatActivity() {
    /**
     * auth is set in onCreate before any button can be pressed.
     */
    private lateinit var auth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        AppPreferences.init(this)
        auth = FirebaseAuth.getInstance()

        // the account fields are only needed to register a new account
        val registrazione = auth.currentUser == null
        // registrazione is fixed once, at creation, so later sign-ins on this screen do not change
        // which branch the button takes.
        layout_registrazione_privacy.visibility = if (registrazione) View.VISIBLE else View.GONE

        button_accetta_privacy.setOnClickListener {
            if (!check_box_privacy.isChecked) {
                Toast.makeText(this, "Accetta l'informativa per continuare", Toast.LENGTH_SHORT).show()
            } else if (registrazione) {
                registra(edit_text_email_privacy.text.toString(), edit_text_password_privacy.text.toString())
            } else {
                setConsenso()
            }
        }
    }

    private fun registra(email: String, password: String) {
        // Blank fields are refused before the wait layout shows, so no account creation is
        // attempted.
        if (email.isBlank() || password.isBlank()) {
            Toast.makeText(this, "Inserisci email e password", Toast.LENGTH_SHORT).show()
            return
        }
        // The wait layout stays up through the account creation and both server calls. Only errore
        // or a failed sign-up hides it; on success the activity finishes with it still shown.
        layout_please_wait_privacy.visibility = View.VISIBLE
        auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                // The uid is stored before invia runs, because invia reads it from AppPreferences
                // for the request.
                AppPreferences.uid = auth.currentUser!!.uid
                AppPreferences.email = email
                // Consent is sent only after SETUTENTE answers "1". Any other answer runs errore
                // and stops there.
                invia(QueryUrl(TipoUrl.SETUTENTE).apply { addParam("email", email) }) { setConsenso() }
            } else {
                layout_please_wait_privacy.visibility = View.GONE
                Toast.makeText(this, "Registrazione non riuscita: " + task.exception?.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setConsenso() {
        invia(QueryUrl(TipoUrl.SETUTENTEPROFILOGDPR).apply { addParam("privacy", "1") }) {
            // The local flag is set only after the server has stored the consent.
            AppPreferences.privacy = "1"
            startActivity(Intent(this, SplashScreenActivity::class.java))
            finish()
        }
    }

    /**
     * Sends the query with uid and token; on esito "1" runs avanti on the main thread.
     */
    private fun invia(query: QueryUrl, avanti: () -> Unit) {
        // uid and token are read when the request is sent, so a registration call sees the uid
        // that was just stored.
        query.addParam("uid", AppPreferences.uid)
        query.addParam("token", AppPreferences.token)
        val request = Request.Builder().method("POST", query.body.toRequestBody()).url(query.urlCompleto).build()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val esito = GsonBuilder().create().fromJson(response.body?.string(), Esito::class.java)
                // OkHttp calls back on a background thread, so the result is handled on the UI
                // thread, where views can be changed.
                runOnUiThread {
                    if (esito.esito == "1") avanti()
                    else errore()
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { errore() }
            }
        })
    }

    private fun errore() {
        layout_please_wait_privacy.visibility = View.GONE
        Toast.makeText(this, getString(R.string.request_error), Toast.LENGTH_SHORT).show()
    }
}
