/*
 * Runs on the main thread with the server's esito. Any value but "1", including null, stops at an
 * error toast and leaves every stored value as it was.
 */
package it.dalneren.lineapp.Fragments

import android.content.Intent
import android.widget.Toast

import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.firebase.auth.FirebaseAuth

import it.dalneren.lineapp.LoginActivity
import it.dalneren.lineapp.MainActivity
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences

/**
 * Once the server has deleted the account, signs out (Facebook and Firebase), clears the cached
 * profile as the logout of Fragment_profilo does, and starts LoginActivity in a new task.
 */
internal class DeleteUtenteRunnable(private val fragment: Fragment_edit_profilo, private val esito: String?) : Runnable {
    override fun run() {
        // context is the hosting activity, since it both starts LoginActivity and is finished
        // below.
        val context = fragment.context
        if (esito != "1") {
            Toast.makeText(context, context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
            return
        }
        // The Facebook logout runs only when a Facebook session exists.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut()
        }
        FirebaseAuth.getInstance().signOut()
        AppPreferences.uid = ""
        AppPreferences.flag_coach = ""
        AppPreferences.avatar = ""
        AppPreferences.nome_utente = ""
        AppPreferences.logo_scuola = ""
        AppPreferences.id_scuola = ""
        AppPreferences.email = ""
        MainActivity.datiDash = null
        LoginActivity.nome_cognome_facebook = ""
        Toast.makeText(context, context.getString(R.string.profilo_account_eliminato), Toast.LENGTH_SHORT).show()
        val intent = Intent(context, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK drops the current back stack, so Back cannot return to screens
        // of the deleted account; finish() then ends this activity as well.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        context.startActivity(intent)
        context.finish()
    }
}
