/*
 * Runs the startup screen: it sends a user with no stored uid to login, and otherwise loads
 * profile and configuration from the server before opening the main screen. onCreate notes whether
 * the launch carried intent extras and adjusts the shared unread counter, then starts a chain of
 * asynchronous POSTs. getUtenteProfilo stores profile fields and calls getUtenteConfig; on esito
 * "0" it opens PrivacyActivity or calls setUtente, which re-runs getUtenteProfilo after success.
 * getUtenteConfig either opens ActivityVersionCheck or fills static fields on LoginActivity and
 * MainActivity and opens MainActivity. Network errors, HTTP errors and unparsable replies end in a
 * short toast.
 */
package it.dalneren.lineapp

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

import it.dalneren.lineapp.Model.DatiUtente
import it.dalneren.lineapp.Model.Esito
import it.dalneren.lineapp.Model.UtenteConfig
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class SplashScreenActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Full-screen flags are set before setContentView so the layout is shown without the
        // status bar.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )


        setContentView(R.layout.activity_splash_screen)

        // Must run before the uid check below and before any request method reads uid, token or
        // email from AppPreferences.
        AppPreferences.init(this)



        val intent = getIntent()
        // Any non-null extras bundle counts as a notification launch; its contents are not read.
        val extras = intent.getExtras()
        // Avvio da notifica: aggiorno il contatore delle notifiche non lette
        if (extras != null) {
            entroDanotifica = true
            // With a counter already above zero, for example 3, it becomes 4 and is saved as "4".
            // Otherwise it is set to 1, the badge number is flagged hidden, and nothing is written
            // to preferences.
            if (MainActivity.count > 0) {
                MainActivity.count = MainActivity.count + 1
                AppPreferences.notifiche_non_lette = MainActivity.count.toString()


            } else {
                nascondiNumeroBadge = true
                MainActivity.count = 1

            }
        }



        // A null or blank uid skips every server call; only a stored uid starts the profile,
        // config and main-screen chain.
        if(AppPreferences.uid.isNullOrBlank()){
            startActivity(Intent(this, LoginActivity::class.java))

        }else{
            this.getUtenteProfilo()
        }




    }

    /**
     * Registers the stored uid, token and email. Only esito "1" continues, by asking for the
     * profile again; any other esito ends the chain without a message.
     */
    fun setUtente() {
        //Creo una nuova query
        val query = QueryUrl(TipoUrl.SETUTENTE)
        //Concateno i parametri
        query.addParam("uid",AppPreferences.uid)
        query.addParam("token",AppPreferences.token)
        query.addParam("email",AppPreferences.email)
        //Eseguo la query
        val client = OkHttpClient()
        // Body and full URL are both built by QueryUrl from the parameters added above, and the
        // request is sent as POST.
        val requestBody = query.body.toRequestBody()
        val request = Request.Builder().method("POST", requestBody).url(query.urlCompleto).build()

        // enqueue runs these callbacks off the main thread, which is why the toast in onFailure is
        // posted to the main looper.
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // The response body can be read only once, so it is kept in a local before
                // parsing.
                val body = response.body?.string()
                val gson = GsonBuilder().create()

                //Trasformo la risposta in un oggetto Esito
                // An error answer, or one that does not parse, is a failure like a network one.
                val resp = try { if (response.isSuccessful) gson.fromJson(body, Esito::class.java) else null } catch (e: JsonParseException) { null }
                // Reuses onFailure with a made-up IOException. A 500 reply gives "HTTP 500", and a
                // 200 reply with an empty body, which Gson turns into null, gives "HTTP 200".
                if (resp == null) return onFailure(call, IOException("HTTP " + response.code))
                if (resp.esito == "1"){

                    // Only queues a new request, so calling it from the background callback thread
                    // is fine.
                    getUtenteProfilo()


                }

            }

            // A network failure here stops the startup chain, shown as getUtenteProfilo shows it.
            override fun onFailure(call: Call, e: IOException) {
                println("Errore nell'esecuzione della richiesta")
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(applicationContext, getString(R.string.server_KO), Toast.LENGTH_SHORT).show()
                }
            }

        })
    }

    /**
     * Fetches the profile for the stored uid and token. The esito of the reply picks the next
     * step, and values other than "1" and "0" stop the chain silently.
     */
    private fun getUtenteProfilo() {
        //Creo una nuova query per profilo
        val query = QueryUrl(TipoUrl.GETUTENTEPROFILO)
        //Concateno i parametri
        query.addParam("uid",AppPreferences.uid)
        query.addParam("token",AppPreferences.token)
        //Eseguo la query
        val client = OkHttpClient()
        val requestBody = query.body.toRequestBody()
        val request = Request.Builder().method("POST", requestBody).url(query.urlCompleto).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                val gson = GsonBuilder().create()

                //Trasformo la risposta in un oggetto DatiUtente
                // An error answer, or one that does not parse, is a failure like a network one.
                val resp = try { if (response.isSuccessful) gson.fromJson(body, DatiUtente::class.java) else null } catch (e: JsonParseException) { null }
                if (resp == null) return onFailure(call, IOException("HTTP " + response.code))
                when (resp.esito) {
                    "1" -> {
                        // Stores the avatar, and the display name as first and last name joined by
                        // one space.
                        AppPreferences.avatar = resp.dati_utente.immagine
                        AppPreferences.nome_utente = resp.dati_utente.nome+" "+resp.dati_utente.cognome
                        // A missing external_token is stored as "", so the preference is never set
                        // to null from here.
                        if(resp.dati_utente.external_token!=null){
                            AppPreferences.external_token = resp.dati_utente.external_token
                        }else{
                            AppPreferences.external_token = ""
                        }
                        // Only the first administered school is stored. With an empty list, any
                        // school values saved earlier stay as they were.
                        if(resp.dati_utente.arr_admin_scuole.size>0){
                            AppPreferences.id_scuola = resp.dati_utente.arr_admin_scuole[0].id
                            AppPreferences.nome_scuola = resp.dati_utente.arr_admin_scuole[0].nome_scuola
                            AppPreferences.logo_scuola = resp.dati_utente.arr_admin_scuole[0].logo_scuola
                        }

                        // Config is requested only after the profile values are saved.
                        getUtenteConfig()
                    }
                    "0" -> {

                        // Reason "1" opens the privacy screen and ends the chain; any other reason
                        // registers the user through setUtente.
                        if(resp.reason=="1"){
                            startActivity(Intent(this@SplashScreenActivity, PrivacyActivity::class.java))
                            return
                        }

                        setUtente()

                    }

                }

            }

            override fun onFailure(call: Call, e: IOException) {
                val handler = Handler(Looper.getMainLooper())

                handler.post(object : Runnable {
                    override fun run() {
                        Toast.makeText(
                            applicationContext, getApplicationContext().getString(R.string.server_KO),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                })
            }

        })

    }

    /**
     * Loads the app configuration. The server's Android version is checked before any URL, sponsor
     * or unit value is copied.
     */
    fun getUtenteConfig() {
        //Creo una nuova query per la configurazione
        val query = QueryUrl(TipoUrl.GETUTENTECONFIG)
        //Concateno i parametri
        query.addParam("uid",AppPreferences.uid)
        query.addParam("token",AppPreferences.token)
        //Eseguo la query
        val client = OkHttpClient()
        val requestBody = query.body.toRequestBody()
        val request = Request.Builder().method("POST", requestBody).url(query.urlCompleto).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                val gson = GsonBuilder().create()

                //Trasformo la risposta in un oggetto UtenteConfig
                Log.d("MyFirebaseMsgService", "GETUTENTECONFIG " + body);
                // An error answer, or one that does not parse, is a failure like a network one.
                val resp = try { if (response.isSuccessful) gson.fromJson(body, UtenteConfig::class.java) else null } catch (e: JsonParseException) { null }
                if (resp == null) return onFailure(call, IOException("HTTP " + response.code))
                if (resp.esito == "1"){
                    // Empty string when the package info lookup fails.
                    val version = GetAppVersion(this@SplashScreenActivity)
                    // Versione indicata dal server superiore a quella installata
                    if(versioneSuperiore(resp.dati_utente.versione_app_android, version)){
                        // For example, server "2.1" against installed "2.0.5" opens the version
                        // check, and none of the static fields below get set. An empty installed
                        // version parses as 0, so any server version above zero opens it.
                        startActivity(Intent(this@SplashScreenActivity, ActivityVersionCheck::class.java))

                    }else{

                        // Null URLs become "", so LoginActivity always gets a non-null string for
                        // each of these three.
                        LoginActivity.url_giochi = if(resp.url_giochi!=null){resp.url_giochi}else{""}
                        LoginActivity.url_compravendi = if(resp.url_compravendi!=null){resp.url_compravendi}else{""}
                        LoginActivity.url_webcam = if(resp.url_webcam!=null){resp.url_webcam}else{""}
                        LoginActivity.sponsor = resp.sponsor
                        // All four units depend on um_distanza alone. When it is null, the
                        // MainActivity unit fields keep their previous values.
                        if (resp.dati_utente.um_distanza!=null){
                            MainActivity.umDistanza = resp.dati_utente.um_distanza
                            MainActivity.umVelocita = resp.dati_utente.um_vento
                            MainActivity.umAltezza = resp.dati_utente.um_onde
                            MainActivity.umTemperatura = resp.dati_utente.um_temp

                        }
                        MainActivity.secondiVideo = resp.dati_utente.secondi_video.toInt()
                        // MainActivity opens only after every static field above is assigned, so
                        // it can read them on start.
                        startActivity(Intent(this@SplashScreenActivity, MainActivity::class.java))
                    }

                }

            }

            override fun onFailure(call: Call, e: IOException) {
                println("Errore nell'esecuzione della richiesta")
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(applicationContext, getString(R.string.server_KO), Toast.LENGTH_SHORT).show()
                }
            }

        })

    }



    /**
     * Returns the installed versionName, or "" when the package lookup throws
     * NameNotFoundException.
     */
    fun GetAppVersion(context: Context): String{
        var appVersion = ""
        try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName, 0)
            appVersion = packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return appVersion
    }

/**
 * These flags live in the companion object, so any class can read them after this activity sets
 * them.
 */
companion object {
    var mostraPercentuale: Boolean = true
    /**
     * Set only when a notification launch finds the unread counter at zero or below.
     */
    var nascondiNumeroBadge: Boolean = false
    /**
     * Set whenever the launch intent carries extras, and never reset here.
     */
    var entroDanotifica: Boolean = false

    /**
     * True when the server's version is higher than the installed one, comparing the dot-separated
     * parts as numbers (a missing or non-numeric part counts as 0): "1.10" is higher than "1.9",
     * and "1.0" is not higher than "1.0".
     */
    fun versioneSuperiore(server: String, installata: String): Boolean {
        // Each part that is not a number becomes 0, so "1.a.3" is read as [1, 0, 3].
        val s = server.split(".").map { it.toIntOrNull() ?: 0 }
        val i = installata.split(".").map { it.toIntOrNull() ?: 0 }
        // Runs to the length of the longer list, padding with 0. "2.0" against "2.0.0" never
        // differs, while "2.0.1" against "2.0" differs at the third part, 1 > 0, and returns true.
        for (n in 0 until maxOf(s.size, i.size)) {
            if (s.getOrElse(n) { 0 } != i.getOrElse(n) { 0 }) return s.getOrElse(n) { 0 } > i.getOrElse(n) { 0 }
        }
        // Equal versions, including ones that differ only by trailing zeros, are not higher.
        return false
    }
}
}
