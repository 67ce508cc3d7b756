/*
 * Robolectric tests that drive the start-up activities against the stub server from Prova. Each
 * test prepares preferences, accounts or server routes, opens an activity, then checks which
 * activity it started, the actions the server received, the toasts shown and what was stored in
 * AppPreferences. scrivi and accedi fill and submit the login screen. The Facebook tests reach
 * private LoginActivity and FirebaseAuth members by reflection. Routes replaced with server.rotta
 * produce empty, failing or HTML answers.
 */
package it.dalneren.lineapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.facebook.AccessToken
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.messaging.RemoteMessage
import it.dalneren.lineapp.Fragments.Fragment_attivita
import it.dalneren.lineapp.Fragments.Fragment_dashboard
import it.dalneren.lineapp.Fragments.Fragment_news
import it.dalneren.lineapp.Fragments.Fragment_profilo
import it.dalneren.lineapp.Fragments.Fragment_spot
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.NotificationListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.Archivio

/** Start-up and sign-in: splash, login, password reset, registration with consent, Facebook, pushes. */
@RunWith(RobolectricTestRunner::class)
class AvvioTest : Prova() {

    /**
     * Each call opens a new LoginActivity, so every test starts from a fresh screen.
     */
    private fun login(): LoginActivity = apri(LoginActivity::class.java).get()

    private fun scrivi(login: LoginActivity, email: String, password: String) {
        login.findViewById<EditText>(R.id.edit_text_username_login).setText(email)
        login.findViewById<EditText>(R.id.edit_text_password_login).setText(password)
    }

    /** Marco signs in through a fresh login screen; what it started before counts not. */
    private fun accedi(): LoginActivity {
        // Signing out first keeps the new login screen from moving on by itself before the button
        // is pressed, as it does in autoLoginConUtenteSalvatoEAccessoAttivo.
        FirebaseAuth.getInstance().signOut()
        val login = login()
        // Each call to nextStartedActivity removes one queued start, so the empty loop body
        // consumes them until null.
        while (shadowOf(login).nextStartedActivity != null) Unit
        scrivi(login, MARCO, PASSWORD)
        login.findViewById<Button>(R.id.button_login).performClick()
        return login
    }

    @Test
    fun senzaUtenteSalvatoLoSplashApreIlLogin() {
        // Without a stored uid, the splash goes straight to the login.
        val splash = apri(SplashScreenActivity::class.java).get()
        avviata(splash, LoginActivity::class.java)
    }

    @Test
    fun conUtenteSalvatoLoSplashPassaPerProfiloEConfigurazioneFinoAllaMain() {
        AppPreferences.uid = MARCO_UID
        val splash = apri(SplashScreenActivity::class.java).get()
        avviata(splash, MainActivity::class.java)
        // The exact list: the profile, then the configuration, and nothing else.
        assertEquals(listOf("getutenteprofilo", "getutenteconfig"), server.azioniRicevute)
        assertEquals("Marco Rossi", AppPreferences.nome_utente)
    }

    @Test
    fun unaVersioneDelServerSuperioreApreLaSchermataDiAggiornamento() {
        // The stored configuration record is edited, so the splash receives this server version
        // with its next getutenteconfig.
        server.archivio.tutti("configurazione")[0].addProperty("versione_app_android", "1.1")
        AppPreferences.uid = MARCO_UID
        val splash = apri(SplashScreenActivity::class.java).get()
        avviata(splash, ActivityVersionCheck::class.java)
        // signing in opens it too, alone
        account(MARCO, PASSWORD)
        val login = accedi()
        avviata(login, ActivityVersionCheck::class.java)
        // generateSequence reads nextStartedActivity until it returns null, collecting every start
        // still queued on the login.
        assertEquals(listOf(ActivityVersionCheck::class.java.name),
            generateSequence { shadowOf(login).nextStartedActivity }.map { it.component?.className }.toList())
    }

    @Test
    fun leVersioniSiConfrontanoPerNumeriParteAParteEUgualeEAggiornata() {
        val app = RuntimeEnvironment.getApplication()
        AppPreferences.uid = MARCO_UID
        account(MARCO, PASSWORD)
        // Each triple is the installed version, the server version and the expected activity.
        // "1.9" against "1.10" expects the update screen, so 10 is compared as a number above 9,
        // not as text. "1.10" against "1.9" and equal versions both go on to MainActivity.
        for ((installata, delServer, attesa) in listOf(Triple("1.0", "1.0", MainActivity::class.java),
                Triple("1.9", "1.10", ActivityVersionCheck::class.java), Triple("1.10", "1.9", MainActivity::class.java))) {
            // Robolectric's package info is changed so the app sees installata as its own
            // versionName.
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = installata
            server.archivio.tutti("configurazione")[0].addProperty("versione_app_android", delServer)
            avviata(apri(SplashScreenActivity::class.java).get(), attesa)
            // The same comparison is checked again through a fresh sign-in.
            avviata(accedi(), attesa)
        }
    }

    @Test
    fun unaRispostaDiErroreOLaReteAssenteDopoLAccessoTolgonoLAttesaEAvvisano() {
        account(MARCO, PASSWORD)
        val login = login()
        scrivi(login, MARCO, PASSWORD)
        // attesa is the login's wait layout. Each case clicks again and waits until it is hidden
        // and the request_error toast is shown.
        val attesa = login.findViewById<View>(R.id.layout_please_wait_login)
        fun errore(cosa: String) {
            // The reset keeps an earlier toast with the same text from satisfying the wait.
            ShadowToast.reset()
            login.findViewById<Button>(R.id.button_login).performClick()
            aspetta(cosa) { attesa.visibility == View.GONE && ShadowToast.getTextOfLatestToast() == login.getString(R.string.request_error) }
        }
        // The cases in turn give an empty configuration body, a profile route that throws, and an
        // HTML page for the profile.
        server.rotta("getutenteconfig") { "" }
        errore("configurazione vuota")
        server.rotta("getutenteprofilo") { throw RuntimeException("x") }
        errore("errore del server sul profilo")
        server.rotta("getutenteprofilo") { "<html>errore</html>" }
        errore("pagina di errore")
        // Nothing is expected to listen on port 9 of the local host, so the connection fails as
        // with no network. The property is restored so the later checks use the stub again.
        System.setProperty("lineapp.server", "http://127.0.0.1:9/")
        errore("rete assente")
        System.setProperty("lineapp.server", server.indirizzo)
        // No case may move on past the login screen.
        assertEquals(null, shadowOf(login).nextStartedActivity)
    }

    @Test
    fun loSplashConUnaRispostaDiErroreAvvisaSenzaAndareOltre() {
        AppPreferences.uid = MARCO_UID
        // An HTML answer for the configuration makes the splash warn with server_KO.
        server.rotta("getutenteconfig") { "<html>errore</html>" }
        val splash = apri(SplashScreenActivity::class.java).get()
        aspetta("avviso") { ShadowToast.getTextOfLatestToast() == splash.getString(R.string.server_KO) }
        // an error status on the profile does not loop through registration
        ShadowToast.reset()
        server.rotta("getutenteprofilo") { throw RuntimeException("x") }
        val ancora = apri(SplashScreenActivity::class.java).get()
        aspetta("avviso") { ShadowToast.getTextOfLatestToast() == splash.getString(R.string.server_KO) }
        // Neither splash started any activity; the elvis checks the second splash only when the
        // first has nothing queued.
        assertEquals(null, shadowOf(splash).nextStartedActivity ?: shadowOf(ancora).nextStartedActivity)
        // Three actions: the profile and the configuration from the first splash, and only the
        // profile from the second.
        assertEquals(listOf("getutenteprofilo", "getutenteconfig", "getutenteprofilo"), server.azioniRicevute)
    }

    @Test
    fun loginConEmailControllaICampiELaPassword() {
        account(MARCO, PASSWORD)
        val login = login()
        val accedi = login.findViewById<Button>(R.id.button_login)
        // Empty fields are rejected before any sign-in is tried, the email first, then the
        // password.
        accedi.performClick()
        assertEquals("Inserisci l'email", ShadowToast.getTextOfLatestToast())
        scrivi(login, MARCO, "")
        accedi.performClick()
        assertEquals("Inserisci la password", ShadowToast.getTextOfLatestToast())
        scrivi(login, MARCO, "sbagliata")
        accedi.performClick()
        // A wrong password does reach Firebase, so its toast arrives asynchronously and is waited
        // for.
        aspetta("errore di autenticazione") { ShadowToast.getTextOfLatestToast() == "Username o password errati " }
        assertTrue(ShadowToast.shownToastCount() >= 4)

        scrivi(login, MARCO, PASSWORD)
        accedi.performClick()
        avviata(login, MainActivity::class.java)
        // A successful sign-in stores both the uid and the email it used.
        assertEquals(MARCO_UID, AppPreferences.uid)
        assertEquals(MARCO, AppPreferences.email)
    }

    @Test
    fun recuperoPasswordChiedeLEmailPoiLaInvia() {
        account(MARCO, PASSWORD)
        val login = login()
        val dimenticata = login.findViewById<View>(R.id.text_view_password_dimenticata_login)
        // With both fields empty the reset asks for the email; once the email is filled, it sends
        // the reset mail without needing a password.
        dimenticata.performClick()
        assertEquals("Inserisci l'email", ShadowToast.getTextOfLatestToast())
        scrivi(login, MARCO, "")
        dimenticata.performClick()
        aspetta("email inviata") { ShadowToast.getTextOfLatestToast() == "Email inviata correttamente" }
    }

    @Test
    fun registrazioneCreaLAccountRegistraIlConsensoEArrivaAllaMain() {
        val login = login()
        // The register link opens the consent screen with nobody signed in, so the account fields
        // are shown.
        login.findViewById<View>(R.id.text_view_registrati_login).performClick()
        val privacy = apri(PrivacyActivity::class.java, avviata(login, PrivacyActivity::class.java)).get()
        privacy.findViewById<EditText>(R.id.edit_text_email_privacy).setText("nuovo@lineapp.test")
        privacy.findViewById<EditText>(R.id.edit_text_password_privacy).setText("segreta1")
        privacy.findViewById<CheckBox>(R.id.check_box_privacy).isChecked = true
        privacy.findViewById<Button>(R.id.button_accetta_privacy).performClick()
        val splash = apri(SplashScreenActivity::class.java, avviata(privacy, SplashScreenActivity::class.java)).get()
        avviata(splash, MainActivity::class.java)
        // The archive must hold a user with this email, privacy "1" and the Firebase uid, which
        // proves that both SETUTENTE and SETUTENTEPROFILOGDPR reached the server.
        val utente = server.archivio.trova("utenti", "email", "nuovo@lineapp.test")!!
        assertEquals("1", Archivio.testo(utente, "privacy"))
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, Archivio.testo(utente, "uid"))
    }

    @Test
    fun loginFacebookRegistraLUtentePoiChiedeIlConsenso() {
        val login = login()
        val token = AccessToken("token-facebook", "0000000000", "fb-1", null, null, null, null, null, null, null)
        // handleFacebookAccessToken is private, so it is called by reflection with a token built
        // here instead of going through the Facebook SDK.
        LoginActivity::class.java.getDeclaredMethod("handleFacebookAccessToken", AccessToken::class.java)
            .apply { isAccessible = true }.invoke(login, token)
        // a new Facebook user is registered (setutente), then asked for consent
        val privacy = apri(PrivacyActivity::class.java, avviata(login, PrivacyActivity::class.java)).get()
        assertEquals("token-facebook", AppPreferences.token)
        privacy.findViewById<CheckBox>(R.id.check_box_privacy).isChecked = true
        privacy.findViewById<Button>(R.id.button_accetta_privacy).performClick()
        val splash = apri(SplashScreenActivity::class.java, avviata(privacy, SplashScreenActivity::class.java)).get()
        avviata(splash, MainActivity::class.java)
        // take(4) checks only the first actions: profile lookup, registration, profile again, then
        // consent. The splash's own calls come after these.
        assertEquals(listOf("getutenteprofilo", "setutente", "getutenteprofilo", "setutenteprofilogdpr"),
            server.azioniRicevute.take(4))
    }

    @Test
    fun loginFacebookSenzaEmailProsegueVersoIlConsenso() {
        // a Facebook account that shares no email (the sign-in stand-in gives one to each it makes)
        val conti = FirebaseAuth::class.java.getDeclaredField("accounts").apply { isAccessible = true }.get(FirebaseAuth.getInstance())
        // The account is put by reflection into FirebaseAuth's private accounts map, under
        // "facebook.com:" plus the token used below.
        @Suppress("UNCHECKED_CAST") (conti as MutableMap<String, Any>)["facebook.com:token-senza-email"] =
            Class.forName("com.google.firebase.auth.FirebaseAuth\$Account").declaredConstructors.single().apply { isAccessible = true }
                .newInstance(FirebaseUser("fbsenzaemail0000000000000000", null, "Utente Facebook"), null)
        val login = login()
        val token = AccessToken("token-senza-email", "0000000000", "fb-2", null, null, null, null, null, null, null)
        LoginActivity::class.java.getDeclaredMethod("handleFacebookAccessToken", AccessToken::class.java)
            .apply { isAccessible = true }.invoke(login, token)
        avviata(login, PrivacyActivity::class.java)
        // With no email from the provider, no email is stored.
        assertEquals("", AppPreferences.email)
    }

    @Test
    fun autoLoginConUtenteSalvatoEAccessoAttivo() {
        account(MARCO, PASSWORD)
        // A signed-in user plus a stored uid make the login screen go on to MainActivity with no
        // button press.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(MARCO, PASSWORD)
        AppPreferences.uid = MARCO_UID
        avviata(login(), MainActivity::class.java)
    }

    @Test
    fun avvioDaNotificaContaLaNotificaEApreLeNews() {
        AppPreferences.uid = MARCO_UID
        // The count starts at 2 so the splash's increment is visible: the launch extra tipo "1"
        // adds one, giving 3, which is also stored as text.
        MainActivity.count = 2
        val intent = Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity::class.java)
            .putExtras(Bundle().apply { putString("tipo", "1") })
        val splash = apri(SplashScreenActivity::class.java, intent).get()
        assertTrue(SplashScreenActivity.entroDanotifica)
        assertEquals(3, MainActivity.count)
        assertEquals("3", AppPreferences.notifiche_non_lette)
        val main = apri(MainActivity::class.java, avviata(splash, MainActivity::class.java)).get()
        assertEquals(R.id.navigazione_news, main.findViewById<BottomNavigationView>(R.id.navigazione_main).selectedItemId)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.frame_layout_main) is Fragment_news)
        // Opening from a notification also switches the news feed preset to "notifiche".
        assertEquals("notifiche", MainActivity.presetNewsFeed)
    }

    @Test
    fun unaPushConNotificaAumentaIlContatoreEIlTokenVieneSalvato() {
        val main = apri(MainActivity::class.java).get()
        val servizio = Robolectric.buildService(NotificationListener::class.java).create().get()
        // The first message has notification keys and counts; the second has only data and does
        // not, so the count ends at 1.
        servizio.onMessageReceived(RemoteMessage(Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.title", "Ciao") }))
        servizio.onMessageReceived(RemoteMessage(Bundle().apply { putString("solo", "dati") }))
        // The increment can arrive after onMessageReceived returns, so the test polls for it.
        aspetta("badge delle news") { MainActivity.count == 1 }
        val badge = main.findViewById<BottomNavigationView>(R.id.navigazione_main)
            .getBadge(R.id.navigazione_news)!!
        assertTrue(badge.isVisible)
        assertEquals(1, badge.number)
        // A new push token replaces the stored request token.
        servizio.onNewToken("nuovo-token")
        assertEquals("nuovo-token", AppPreferences.token)
    }

    @Test
    fun laNavigazioneMostraOgniSezione() {
        AppPreferences.uid = MARCO_UID
        AppPreferences.flag_coach = "0"
        val main = apri(MainActivity::class.java).get()
        val navigazione = main.findViewById<BottomNavigationView>(R.id.navigazione_main)
        // The dashboard, which is open at start, is checked last, after the other sections have
        // replaced it.
        val sezioni = listOf(
            R.id.navigazione_spot to Fragment_spot::class.java, R.id.navigazione_news to Fragment_news::class.java,
            R.id.navigazione_attivita to Fragment_attivita::class.java, R.id.navigazione_profilo to Fragment_profilo::class.java,
            R.id.navigazione_dashboard to Fragment_dashboard::class.java)
        for ((voce, classe) in sezioni) {
            navigazione.selectedItemId = voce
            // Waits until the fragment in frame_layout_main is of the expected class and visible,
            // which also shows that the previous section was replaced.
            aspetta(classe.simpleName) { main.supportFragmentManager.findFragmentById(R.id.frame_layout_main)?.let { classe.isInstance(it) && it.isVisible } == true }
        }
    }
}
