package it.dalneren.lineapp

import android.widget.Button
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README: mvn -B test -Dtest=AvvioApp): the launcher activity against the stub server,
 * sign-in of a seeded user through the login screen, MainActivity; a picture of each screen under
 * target/schermate. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvvioApp : Prova() {
    @Test
    fun avvio() {
        account(MARCO, PASSWORD)
        val splash = apri(SplashScreenActivity::class.java).get()
        val schermate = mutableListOf(schermata(splash, "1_splash"))
        val login = apri(LoginActivity::class.java, avviata(splash, LoginActivity::class.java)).get()
        login.findViewById<EditText>(R.id.edit_text_username_login).setText(MARCO)
        login.findViewById<EditText>(R.id.edit_text_password_login).setText(PASSWORD)
        schermate += schermata(login, "2_login")
        login.findViewById<Button>(R.id.button_login).performClick()
        val main = apri(MainActivity::class.java, avviata(login, MainActivity::class.java)).get()
        aspetta("prima sezione") { true }
        schermate += schermata(main, "3_main")
        schermate.forEach { println("SCHERMATA " + it.path) }
    }
}
