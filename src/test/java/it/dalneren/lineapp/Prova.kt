package it.dalneren.lineapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.auth.FirebaseAuth
import com.squareup.picasso.PicassoProvider
import it.dalneren.lineapp.UtilityClass.AppPreferences
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.server.StubServer
import java.io.File

/** Common ground of the app's tests: a fresh stub server per test and the app's process state reset. */
abstract class Prova {
    lateinit var server: StubServer

    /** What was thrown and not caught on another thread (an OkHttp callback): on a device it ends the app. */
    private val cadute = java.util.Collections.synchronizedList(mutableListOf<Throwable>())

    companion object {
        const val MARCO = "marco.rossi@lineapp.test"
        const val MARCO_UID = "b0b44a7f45f13175821de8b997c8"
        const val PASSWORD = "onde2024"
    }

    @Before
    fun avvia() {
        server = StubServer().start()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> cadute += e }
        // Robolectric starts no content provider by itself; the app's images go through Picasso.get()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        FirebaseAuth.getInstance().signOut()
        AppPreferences.init(RuntimeEnvironment.getApplication())
        // receivers registered by the activities of earlier tests must not hear this test's broadcasts
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        MainActivity.count = 0
        SplashScreenActivity.entroDanotifica = false
        SplashScreenActivity.nascondiNumeroBadge = false
    }

    @After
    fun ferma() {
        // the test's screens go, so that none of them reacts to the next test's shared lists
        aperte.forEach { it.pause().stop().destroy() }
        server.stop()
        if (cadute.isNotEmpty()) throw AssertionError("eccezione non gestita in un altro thread", cadute[0])
    }

    /** Idles the main looper until the condition holds (10 s at most); the server answers no request while it is read. */
    fun aspetta(cosa: String, condizione: () -> Boolean) {
        val fine = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (synchronized(server.archivio) { condizione() }) return
            if (System.currentTimeMillis() > fine) throw AssertionError("non avvenuto: $cosa")
            Thread.sleep(20)
        }
    }

    /** An account of the sign-in stand-in (made once per process). */
    fun account(email: String, password: String) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
        FirebaseAuth.getInstance().signOut()
    }

    /** Waits for the activity to start another one and returns its intent. */
    fun avviata(activity: Activity, classe: Class<*>): Intent {
        var intent: Intent? = null
        aspetta("avvio di " + classe.simpleName) {
            val i = shadowOf(activity).peekNextStartedActivity()
            if (i != null && i.component?.className == classe.name) intent = i
            intent != null
        }
        return intent!!
    }

    private val aperte = mutableListOf<ActivityController<*>>()

    fun <T : Activity> apri(classe: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(classe, intent).setup().also { aperte += it }

    /** Saves a picture of the activity's window under target/schermate and returns the file. */
    fun schermata(activity: Activity, nome: String): File {
        val vista = activity.window.decorView
        val bitmap = Bitmap.createBitmap(vista.width.coerceAtLeast(1), vista.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(bitmap))
        val file = File("target/schermate/$nome.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
