/*
 * Signs a user in with Firebase, either by email and password or through a Facebook login whose
 * access token becomes a Firebase credential, then walks a chain of POST requests to the app's
 * server before opening the main screen. Both sign-in paths store the uid and email in
 * AppPreferences and call getUtenteProfilo. Its answer does one of three things: it saves profile
 * data and moves on to getUtenteConfig, it sends the user to PrivacyActivity, or it registers the
 * user through setUtente, which requests the profile again on success. getUtenteConfig compares
 * the server's app version with the installed one, fills the companion values and opens
 * MainActivity. Every request runs on an OkHttp thread, and network or parse failures are reported
 * on the main looper through richiestaFallita.
 */
package it.dalneren.lineapp

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginBehavior
import com.facebook.login.LoginResult
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

import it.dalneren.lineapp.Model.DatiUtente
import it.dalneren.lineapp.Model.Esito
import it.dalneren.lineapp.Model.Sponsor
import it.dalneren.lineapp.Model.UtenteConfig
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.IOException

import kotlinx.android.synthetic.main.activity_login.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class LoginActivity : AppCompatActivity() {
    private lateinit var auth: FirebaseAuth
    val TAG="MAIN_ACTIVITY"

    /**
     * These values are shared by every instance of the activity for the life of the process. They
     * are written only by getUtenteConfig and the Facebook sign-in.
     */
    companion object {
        var sponsor: Sponsor?=null
        var url_giochi: String = ""
        var url_compravendi: String = ""
        var url_webcam: String = ""
        /**
         * Set only on the Facebook path, from the Firebase display name; email sign-in leaves it
         * untouched.
         */
        var nome_cognome_facebook: String=""
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so the Facebook login button inflated from the layout finds
        // the SDK already initialised.
        FacebookSdk.sdkInitialize(applicationContext)
        setContentView(R.layout.activity_login)
        auth = FirebaseAuth.getInstance()
        // Created before registerCallback below and before onActivityResult can forward results to
        // it.
        callbackManager = CallbackManager.Factory.create()

        // The visible button only forwards the tap to the Facebook LoginButton, so the SDK's own
        // flow and the callback registered below are used.
        btn_facebook_view.setOnClickListener(){

            button_facebook_login.performClick()
        }

        // WEB_ONLY makes the login go through a web dialog instead of the installed Facebook app.
        button_facebook_login.setLoginBehavior(LoginBehavior.WEB_ONLY)
        button_facebook_login.setReadPermissions( "email", "public_profile");

        button_facebook_login.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                Log.d(TAG, "facebook:onSuccess:$loginResult")
                handleFacebookAccessToken(loginResult.accessToken)
            }

            override fun onCancel() {
            }

            override fun onError(error: FacebookException) {
            }
        })

        button_login.setOnClickListener(){

            // The email is checked first and then the password, so at most one toast appears.
            // doLogin repeats the check for callers that bypass this listener.
            if(edit_text_username_login.text.isNullOrBlank()){
                Toast.makeText(this, "Inserisci l'email", Toast.LENGTH_SHORT).show()
            }
            else if (edit_text_password_login.text.isNullOrBlank()){
                Toast.makeText(this, "Inserisci la password", Toast.LENGTH_SHORT).show()
            }
            else {
                doLogin(edit_text_username_login.text.toString(), edit_text_password_login.text.toString())
            }
        }


        text_view_registrati_login.setOnClickListener(){
            startActivity(Intent(this, PrivacyActivity::class.java))
        }

        text_view_password_dimenticata_login.setOnClickListener(){
            resetPassword()
        }


    }

    lateinit var callbackManager : CallbackManager

    /**
     * Exchanges the Facebook access token for a Firebase credential. On success the Facebook token
     * itself becomes AppPreferences.token, which the later server requests send along with the
     * uid.
     */
    private fun handleFacebookAccessToken(token: AccessToken) {
        val credential = FacebookAuthProvider.getCredential(token.token)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val user = auth.currentUser
                    AppPreferences.token = token.token
                    AppPreferences.uid = user!!.uid
                    // A Facebook account that shares no email is stored with an empty one.
                    AppPreferences.email = user!!.email ?: ""

                    // Calling toString on a missing display name gives the text "null", not an
                    // empty string.
                    nome_cognome_facebook= user.getDisplayName().toString();
                    getUtenteProfilo()
                } else {
                    // If sign in fails, display a message to the user.
                    Log.w(TAG, "signInWithCredential:failure", task.exception)
                    Toast.makeText(baseContext, "Authentication failed.",
                        Toast.LENGTH_SHORT).show()
                    // updateUI(null) adds its own message only when both text fields are filled,
                    // so a Facebook failure with empty fields shows just the toast above.
                    updateUI(null)
                }

            }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Hands the result of the Facebook login screen to callbackManager. That is how onSuccess,
        // onCancel or onError registered in onCreate get called.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onStart() {
        super.onStart()
        var currentUser = auth.currentUser
        // AppPreferences is initialised here, after onCreate and before any click can write to it.
        // The stored-uid check below depends on it.
        AppPreferences.init(this)

        // A stored uid counts as an earlier session. MainActivity opens only if Firebase still has
        // a current user too. With no user, updateUI stays silent while the fields are empty.
        if (!AppPreferences.uid.isNullOrBlank())
        {
            updateUI(currentUser)
        }

    }

    /**
     * Sends Firebase's password reset email to the address typed in the email field. The
     * asynchronous result is reported only by a toast.
     */
    private fun resetPassword(){
        if(edit_text_username_login.text.isNullOrBlank()){
            Toast.makeText(this, "Inserisci l'email", Toast.LENGTH_SHORT).show()
            return
        }

        auth.sendPasswordResetEmail(edit_text_username_login.text.toString()).addOnCompleteListener(object : OnCompleteListener<Void>{
            override fun onComplete(task: Task<Void>) {
                if(task.isSuccessful){
                    Toast.makeText(this@LoginActivity, "Email inviata correttamente", Toast.LENGTH_SHORT).show()
                }
                else{
                    Toast.makeText(this@LoginActivity, "Si sono verificati errori nell'invio della mail", Toast.LENGTH_SHORT).show()
                }
            }

        })
    }

    /**
     * Opens MainActivity for a signed-in user. With null it shows the wrong-credentials toast, but
     * only when both fields hold text.
     */
    private fun updateUI(utente: FirebaseUser?) {

        if (utente!=null)
            startActivity(Intent(this, MainActivity::class.java))
        else{
            if(!edit_text_username_login.text.isNullOrBlank() && !edit_text_password_login.text.isNullOrBlank())
                Toast.makeText(this, "Username o password errati ",Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A public entry point for email sign-in. It repeats the blank check, so a direct call with
     * empty values shows a toast instead of reaching Firebase.
     */
    fun doLogin(email: String, password: String){

        if(!email.isBlank() && !password.isBlank()) {

            // The wait overlay stays up through the whole request chain. Only a sign-in failure or
            // richiestaFallita hides it again.
            layout_please_wait_login.visibility = View.VISIBLE

            auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, object : OnCompleteListener<AuthResult> {
                    override fun onComplete(task: Task<AuthResult>) {
                        if (task.isSuccessful) {
                            val user = auth.currentUser!!

                            // A different user is logging in: reset the counter
                            if (!user.uid.equals(AppPreferences.uid)) {
                                MainActivity.count = 0
                            }

                            // Saved only after the comparison above, which needs the uid of the
                            // previous user. The email saved is the one typed, not the one
                            // Firebase reports.
                            AppPreferences.uid = user.uid
                            AppPreferences.email = email

                            getUtenteProfilo()
                        } else {
                            // If sign in fails, display a message to the user.
                            layout_please_wait_login.visibility = View.GONE
                            Toast.makeText(baseContext, "Errore nell'autenticazione.", Toast.LENGTH_SHORT).show()
                            updateUI(null)
                        }

                    }
                })
        }else  {
            layout_please_wait_login.visibility = View.GONE
            Toast.makeText(this, "Inserisci email e password",Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Registers the signed-in user on the server with uid, token and email. An esito of "1" leads
     * back to getUtenteProfilo, so the profile is requested again.
     */
    fun setUtente() {

        val ws = QueryUrl(TipoUrl.SETUTENTE)
        ws.addParam("uid", AppPreferences.uid)
        ws.addParam("token", AppPreferences.token)
        ws.addParam("email", AppPreferences.email)

        var client = OkHttpClient()
        // ws.body is a string sent through OkHttp's toRequestBody with no media type given.
        val formBody: RequestBody = ws.body.toRequestBody()

        val request = Request.Builder()
            .method("POST", formBody)
            .url(ws.urlCompleto)
            .build()


        // enqueue returns at once. The callbacks below run later on an OkHttp thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                println("Errore nell'esecuzione della richiesta")
                richiestaFallita()
            }

            // Runs on an OkHttp worker thread. Any other esito ends the flow with no navigation;
            // an error answer, one that does not parse, or a failure also shows the request error.
            override fun onResponse(call: Call, response: Response) {
                val body = response?.body?.string()
                val gson = GsonBuilder().create()
                // A missing or empty body also makes Gson return null, so it takes the same
                // failure path as an error status.
                var esito = try { if (response.isSuccessful) gson.fromJson(body, Esito::class.java) else null } catch (e: JsonParseException) { null }
                if (esito == null) return onFailure(call, IOException("HTTP " + response.code))
                if (esito.esito == "1") {
                    getUtenteProfilo()
                }
            }
        })
    }

    /**
     * Asks the server for the profile of the stored uid and token. Both sign-in paths and
     * setUtente pass through this step.
     */
    private fun getUtenteProfilo() {
        val ws = QueryUrl(TipoUrl.GETUTENTEPROFILO)
        ws.addParam("uid", AppPreferences.uid)
        ws.addParam("token", AppPreferences.token)


        var client = OkHttpClient()
        val formBody: RequestBody = ws.body.toRequestBody()

        val request = Request.Builder()
            .method("POST", formBody)
            .url(ws.urlCompleto)
            .build()


        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                println("Errore nell'esecuzione della richiesta")
                richiestaFallita()
            }

            // Runs on an OkHttp worker thread, so no views are touched here. Esito values other
            // than "1" and "0" end the flow silently; an error answer, or one that does not
            // parse, is a failure.
            override fun onResponse(call: Call, response: Response) {
                val responsebody = response?.body?.string()
                val gson = GsonBuilder().create()
                Log.d(TAG, "GetUtenteProfilo =  " +responsebody)


                // Parsing follows the same rule as in setUtente: an error status, a parse
                // exception or an empty body all yield null and end in onFailure.
                var utente = try { if (response.isSuccessful) gson.fromJson(responsebody, DatiUtente::class.java) else null } catch (e: JsonParseException) { null }
                if (utente == null) return onFailure(call, IOException("HTTP " + response.code))
                when (utente.esito) {

                    "1" -> {

                        AppPreferences.avatar = utente.dati_utente.immagine
                        AppPreferences.nome_utente =
                            utente.dati_utente.nome + " " + utente.dati_utente.cognome

                        // Only the first school in arr_admin_scuole is stored. With an empty list,
                        // id_scuola, nome_scuola and logo_scuola keep whatever was saved before.
                        if (utente.dati_utente.arr_admin_scuole.size > 0) {
                            AppPreferences.id_scuola = utente.dati_utente.arr_admin_scuole[0].id


                            AppPreferences.nome_scuola =
                                utente.dati_utente.arr_admin_scuole[0].nome_scuola
                            AppPreferences.logo_scuola =
                                utente.dati_utente.arr_admin_scuole[0].logo_scuola
                        }


                        getUtenteConfig()

                    }


                    "0" -> {

                        // A reason of "1" opens PrivacyActivity, the same screen the register link
                        // opens. Any other reason registers the user through setUtente.
                        if (utente.reason == "1") {
                            startActivity(Intent(this@LoginActivity, PrivacyActivity::class.java))

                        }
                        else
                        {
                            setUtente();
                        }

                    }
                }

            }
        })
    }

    /**
     * Fetches the per-user configuration, checks the app version, fills the companion values and
     * opens MainActivity. It is reached only from a profile answer with esito "1".
     */
    fun getUtenteConfig() {
            val ws = QueryUrl(TipoUrl.GETUTENTECONFIG)
            ws.addParam("uid", AppPreferences.uid)
            ws.addParam("token", AppPreferences.token)

            var client = OkHttpClient()
            val formBody: RequestBody = ws.body.toRequestBody()

            val request = Request.Builder()
                .method("POST", formBody)
                .url(ws.urlCompleto)
                .build()


            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    println("Errore nell'esecuzione della richiesta")
                    richiestaFallita()
                }

                override fun onResponse(call: Call, response: Response) {
                    val responsebody = response?.body?.string()
                    val gson = GsonBuilder().create()
                    // An error answer, or one that does not parse, is a failure.
                    val config: UtenteConfig = (try { if (response.isSuccessful) gson.fromJson(responsebody, UtenteConfig::class.java) else null } catch (e: JsonParseException) { null })
                        ?: return onFailure(call, IOException("HTTP " + response.code))

                    // When esito is not "1", no value is updated, but MainActivity still opens
                    // below.
                    if (config.esito == "1") {


                        // The installed version name is compared with versione_app_android from
                        // the server. For example, server "2.0" against installed "1.9" gives true
                        // and opens the version check screen.
                        val versione = GetAppVersion(this@LoginActivity);
                        // The dot-separated parts are compared as numbers, so "1.10" is higher
                        // than "1.9".
                        val confrontoVersione = SplashScreenActivity.versioneSuperiore(
                            config.dati_utente.versione_app_android, versione
                        );

                        // Version from the server higher than the installed one: show the version check screen
                        if (confrontoVersione) {

                            var intent=    Intent(this@LoginActivity, ActivityVersionCheck::class.java);
                            startActivity(intent);
                            // Returning here keeps the MainActivity start at the end of this
                            // method from also running.
                            return

                        }
                        else {

                            // secondi_video arrives as a string and is parsed as a decimal number,
                            // so "30" becomes 30.
                            MainActivity.secondiVideo = Integer.parseInt(config.dati_utente.secondi_video)

                            // Each URL is replaced only when the server sends one. Otherwise the
                            // value from an earlier login, or the empty default, stays.
                            if (config.url_giochi != null) {
                                url_giochi = config.url_giochi
                            }

                            if (config.url_compravendi != null) {
                                url_compravendi = config.url_compravendi
                            }

                            if (config.url_webcam != null) {
                                url_webcam = config.url_webcam
                            }

                            // sponsor is assigned as sent, without the null check the URLs get, so
                            // a missing sponsor clears an earlier one.
                            sponsor = config.sponsor
                        }
                    }

                    // Reached for every parsed response except the one that started
                    // ActivityVersionCheck, which opens alone, as from the splash.
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                }
            })
        }

    /**
     * Returns "" if the package is not found. It then counts as version 0, so any server version
     * above 0 leads to ActivityVersionCheck.
     */
    fun GetAppVersion(context: Context): String {
        var versionName: String = ""
        try {
            // Flag 0 asks for no extra package data; only versionName is read.
            versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName


        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionName
    }

    /**
     * A request after sign-in failed: the wait overlay goes and the request error is shown, on the
     * main looper, so that the user can try again.
     */
    private fun richiestaFallita() {
        // Callers run on OkHttp threads, while views and toasts must be used on the main thread,
        // so the work is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            layout_please_wait_login.visibility = View.GONE
            Toast.makeText(this, getString(R.string.request_error), Toast.LENGTH_SHORT).show()
        }
    }

}
