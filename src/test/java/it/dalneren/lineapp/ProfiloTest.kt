/*
 * Robolectric tests that drive the Profilo section of MainActivity against the test server, whose
 * archive (server.archivio) they edit before an action and read back afterwards to check what the
 * app sent. Every test starts with profilo(), which signs in through the splash, fills the shared
 * `main` field and opens the section. The other helpers all go through `main`: schermo and dialogo
 * wait for the fragment on show, tocca and indietro act and then idle the main looper, and righe
 * forces a layout so that list rows exist to be read. Besides `main`, the tests share
 * AppPreferences and server.azioniRicevute, the record of the actions the server has received,
 * which several tests count against.
 */
package it.dalneren.lineapp

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonObject
import it.dalneren.lineapp.Fragments.Fragment_brevetti
import it.dalneren.lineapp.Fragments.Fragment_brevetti_dettaglio
import it.dalneren.lineapp.Fragments.Fragment_edit_profilo
import it.dalneren.lineapp.Fragments.Fragment_lista_utenti
import it.dalneren.lineapp.Fragments.Fragment_profilo
import it.dalneren.lineapp.Fragments.Fragment_profilo_cerca_utente
import it.dalneren.lineapp.Fragments.Fragment_profilo_dettaglio
import it.dalneren.lineapp.Fragments.Fragment_profilo_dettaglio_contattaci
import it.dalneren.lineapp.Fragments.Fragment_profilo_dettaglio_scuole_seguite
import it.dalneren.lineapp.Fragments.Fragment_profilo_dettaglio_spot_preferiti
import it.dalneren.lineapp.Fragments.Fragment_profilo_info
import it.dalneren.lineapp.Fragments.Fragment_profilo_privacy
import it.dalneren.lineapp.Fragments.fragment_dettaglio_scuola
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.Apri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.Archivio.Companion.testo
import stubs.server.utentePerUid
import java.io.File
import java.time.Duration

/** The Profilo section: my profile, search, a user's profile and follows, lists of users, editing, certificates, contact. */
@RunWith(RobolectricTestRunner::class)
class ProfiloTest : Prova() {
    /**
     * uid of a second account in the archive; tests pass it to profilo to sign in as that user and
     * to utente to edit that user's record.
     */
    private val GIULIA_UID = "12256e7670a534a6942836a612c1"
    /**
     * Set only by profilo(), so every helper that reads it must run after profilo; before that,
     * lateinit throws UninitializedPropertyAccessException.
     */
    private lateinit var main: MainActivity


    /** Signs in as the user through the splash (profile, configuration), then taps the Profilo section. */
    private fun profilo(uid: String = MARCO_UID, dopoLAccesso: () -> Unit = {}): Fragment_profilo {
        // the Facebook SDK starts with the app through its provider (Robolectric starts none by itself)
        Robolectric.setupContentProvider(FacebookInitProvider::class.java)
        // Set before the splash starts, so the sign-in and the profile requests use this uid.
        AppPreferences.uid = uid
        avviata(apri(SplashScreenActivity::class.java).get(), MainActivity::class.java)
        // Runs after the splash has finished and before MainActivity is built here, so archive
        // edits made in it are seen only by the section's own requests; the first test relies on
        // this to see a renamed user and a new external_token.
        dopoLAccesso()
        // The activity the tests drive is this one, built by apri; the one started by the splash
        // is only checked by avviata.
        main = apri(MainActivity::class.java).get()
        // Selecting the item as a tap would; the returned fragment is whatever schermo finds in
        // frame_layout_main once its view exists.
        main.findViewById<BottomNavigationView>(R.id.navigazione_main).selectedItemId = R.id.navigazione_profilo
        return schermo()
    }

    /**
     * Polls until frame_layout_main holds a T with a created view, then casts; casting only after
     * the wait keeps a fragment still mid-transaction from failing the cast. T is often inferred
     * from the use, e.g. utenti(schermo(), 1) waits for a Fragment_lista_utenti.
     */
    private inline fun <reified T : Fragment> schermo(): T {
        aspetta("schermata " + T::class.java.simpleName) {
            val f = main.supportFragmentManager.findFragmentById(R.id.frame_layout_main)
            f is T && f.view != null
        }
        return main.supportFragmentManager.findFragmentById(R.id.frame_layout_main) as T
    }

    /** The last shown dialog fragment of the type. */
    private inline fun <reified T : Fragment> dialogo(): T {
        // Only fragments with a view count, so a dialog whose view is not yet created is not
        // returned; last() picks the most recently added of the type when an earlier one is still
        // in the manager.
        aspetta("dialogo " + T::class.java.simpleName) { main.supportFragmentManager.fragments.any { it is T && it.view != null } }
        return main.supportFragmentManager.fragments.filterIsInstance<T>().last()
    }

    /** As aspetta, letting the clock run: Picasso's loads are batched on delayed messages. */
    private fun attendi(cosa: String, condizione: () -> Boolean) {
        // Each poll first moves the main looper's virtual clock forward by 50 ms, so that messages
        // posted with a delay get run.
        aspetta(cosa) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condizione() }
    }

    private fun tocca(f: Fragment, id: Int) {
        // Clicks without checking whether the view is enabled; the idle that follows runs the
        // fragment transactions and handlers the click posted, so the next schermo or assertion
        // sees their effect.
        f.requireView().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Takes a Fragment, so calls with a JsonObject, such as testo(u, "nome"), resolve to the
     * imported Archivio testo instead.
     */
    private fun testo(f: Fragment, id: Int) = f.requireView().findViewById<TextView>(id).text.toString()

    private fun indietro() {
        // Goes through the dispatcher, so fragment back-stack pops and any registered callbacks
        // run as on a real back press.
        main.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The texts of a list's rows once the server's answer is shown. */
    private fun righe(f: Fragment, lista: Int, testo: Int, quante: Int): List<String> {
        val rv = f.requireView().findViewById<RecyclerView>(lista)
        // The adapter count reaches quante only once the server's answer has been bound, so this
        // waits for the data rather than for the empty list.
        aspetta("$quante righe") { rv.adapter?.itemCount == quante }
        // Robolectric does no layout pass on its own, and rows exist as children only after one;
        // the 5000 px height is there so that every row fits, since rows past it would not be
        // created and would be missing from the result.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 5000)
        // Reads child views in order; with no scrolling, child i is adapter position i, so for
        // quante 2 this returns the two rows' texts top to bottom.
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(testo).text.toString() }
    }

    /**
     * Child index, not adapter position; valid only after righe has laid out the same list.
     */
    private fun riga(f: Fragment, lista: Int, i: Int): View = f.requireView().findViewById<RecyclerView>(lista).getChildAt(i)

    /** One row holder of the list bound to the items in turn, as scrolling recycles it; returns its view. */
    private fun riciclata(f: Fragment, lista: Int, vararg posizioni: Int): View {
        // Builds a holder outside the RecyclerView's own pool, so the binds below do not disturb
        // the laid-out rows.
        val rv = f.requireView().findViewById<RecyclerView>(lista)
        @Suppress("UNCHECKED_CAST") val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Holder type comes from the first position only; every later position is bound into that
        // same holder, as happens when a recycled holder is reused.
        val holder = adapter.createViewHolder(rv, adapter.getItemViewType(posizioni[0]))
        // Binds in the given order, so riciclata(f, l, 1, 0) leaves item 0's data shown over
        // whatever item 1 set, which is how tests check that a bind resets state left by the
        // previous one.
        posizioni.forEach { adapter.bindViewHolder(holder, it) }
        return holder.itemView
    }

    private fun utenti(f: Fragment_lista_utenti, quanti: Int) =
        righe(f, R.id.recycler_view_lista_utenti, R.id.text_view_nominativo_utente_seguito, quanti)

    /** A user's profile reached through the search, as a user finds it. */
    private fun profiloDi(cerca: String, nome: String): Fragment_profilo_dettaglio {
        // Starts from the section screen, so the section must be showing when this is called.
        tocca(schermo<Fragment_profilo>(), R.id.layout_profilo_cerca_utente)
        val ricerca = schermo<Fragment_profilo_cerca_utente>()
        // Triggers the search as the keyboard's search key would; text under 3 characters only
        // shows a toast, as cercaUtente… checks.
        ricerca.requireView().findViewById<EditText>(R.id.ricerca).apply { setText(cerca); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        // Expects the search to return exactly one user; a different count keeps aspetta waiting.
        righe(ricerca, R.id.recycler_view_cerca_utente, R.id.text_view_nominativo_utente_seguito, 1)
        riga(ricerca, R.id.recycler_view_cerca_utente, 0).findViewById<View>(R.id.layout_riga_utente_seguito).performClick()
        return caricato(nome)
    }

    /**
     * The detail screen's view exists before the profile answer arrives, so this waits until the
     * shown name equals nome.
     */
    private fun caricato(nome: String): Fragment_profilo_dettaglio {
        val p = schermo<Fragment_profilo_dettaglio>()
        aspetta("profilo di $nome") { testo(p, R.id.text_view_profilo_dettaglio_nome_cognome) == nome }
        return p
    }

    /** My own profile (Mostra il profilo) and its edit screen. */
    private fun modifica(): Fragment_edit_profilo {
        // Reads the name from the section first so caricato can wait for the same text on the
        // detail screen.
        val nome = testo(schermo<Fragment_profilo>(), R.id.text_view_profilo_nome_cognome)
        tocca(schermo<Fragment_profilo>(), R.id.text_view_profilo_mostra)
        val mio = caricato(nome)
        tocca(mio, R.id.image_view_edit_profilo)
        // The edit screen is a dialog fragment, not the content of frame_layout_main, so it is
        // found by dialogo, with the type inferred from the return.
        return dialogo()
    }

    /** The row opens school 101's screen (checked before its data come: they are the schools area's). */
    private fun apreLaScuola101(f: Fragment, riga: Int) {
        // No idle after the click: the pending transaction is executed directly so the school
        // screen's id is checked before any of its network work runs.
        f.requireView().findViewById<View>(riga).performClick()
        main.supportFragmentManager.executePendingTransactions()
        assertEquals("101", (main.supportFragmentManager.findFragmentById(R.id.frame_layout_main) as fragment_dettaglio_scuola).id)
        // main.findViewById is null-safe because the school screen's view may not be attached yet;
        // the wait ends once its name text is non-empty.
        aspetta("scheda della scuola") { main.findViewById<TextView>(R.id.text_view_dettaglio_scuola_nome)?.text?.isNotEmpty() == true }
    }

    private fun conferma() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles so the work started by the confirmation, such as a deletion request, is posted
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A choice of the picture sheet, then the picture the gallery or camera gives back. */
    private fun scegliImmagine(voce: Int, risposta: (Intent) -> Intent) {
        // The picture sheet is the latest dialog; voce picks camera or library.
        ShadowDialog.getLatestDialog().findViewById<View>(voce).performClick()
        // The choice must have started an activity for result; otherwise
        // nextStartedActivityForResult is null and the next line throws.
        val richiesta = shadowOf(main).nextStartedActivityForResult
        // risposta receives the request intent so the camera case can write into the file the
        // request named before the result is delivered.
        shadowOf(main).receiveResult(richiesta.intent, Activity.RESULT_OK, risposta(richiesta.intent))
    }

    /**
     * Relative to the working directory, made absolute so the file URI points at a real file.
     */
    private fun immagine(): Uri = Uri.fromFile(File("stubs/server/dati/file/avatar_luca.png").absoluteFile)

    /**
     * The archive's own record, so changes to it change what the server answers; !! throws when
     * the user is absent, as after an account deletion.
     */
    private fun utente(uid: String = MARCO_UID): JsonObject = server.archivio.utentePerUid(uid)!!

    @Test
    fun laSezioneMostraNomeEAvatarDalServerEApreOgniRiga() {
        val sezione = profilo(GIULIA_UID) {
            // Edited after the splash, so only the section's fetch can bring the new name; the
            // expected text joins this nome with the stored surname.
            utente(GIULIA_UID).addProperty("nome", "Giulia Maria")
            utente(GIULIA_UID).addProperty("external_token", "ext-nuovo")
        }
        aspetta("nome dal server") { testo(sezione, R.id.text_view_profilo_nome_cognome) == "Giulia Maria Bianchi" }
        // attendi, not aspetta, because the avatar appears only once the image loader's delayed
        // messages run.
        attendi("avatar") { sezione.requireView().findViewById<ImageView>(R.id.image_view_profilo_avatar).drawable != null }
        assertEquals("ext-nuovo", AppPreferences.external_token)

        // Each expected URL ends with exttoken=ext-nuovo, which shows the links take the token
        // from the latest profile answer, not the one from sign-in; endsWith ignores the
        // configured base URL.
        val web = listOf(R.id.layout_profilo_webcam to "webcam.html?a=1&exttoken=ext-nuovo",
            R.id.layout_profilo_buysell to "compravendi.html?a=1&exttoken=ext-nuovo", R.id.layout_profilo_gioca to "giochi.html?a=1&exttoken=ext-nuovo",
            R.id.layout_profilo_sponsor to "sponsor.html?id=1&exttoken=ext-nuovo", R.id.layout_profilo_info to "https://ws.backend.example/rel2/informazioni.html",
            R.id.image_button_instagram to "https://www.instagram.com/exampleapp", R.id.image_button_facebook to "https://www.facebook.com/exampleapp",
            R.id.image_button_web to "https://www.exampleapp.example")
        for ((voce, url) in web) {
            tocca(schermo<Fragment_profilo>(), voce)
            val pagina = schermo<Fragment_profilo_info>()
            assertTrue(url, shadowOf(pagina.requireView().findViewById<WebView>(R.id.web_view_info)).lastLoadedUrl.endsWith(url))
            // Back to Fragment_profilo so the next schermo in the loop finds it again.
            indietro()
        }
        tocca(schermo<Fragment_profilo>(), R.id.layout_profilo_privacy)
        schermo<Fragment_profilo_privacy>()
        indietro()
        tocca(schermo<Fragment_profilo>(), R.id.layout_profilo_contattaci)
        schermo<Fragment_profilo_dettaglio_contattaci>()
        indietro()
        tocca(schermo<Fragment_profilo>(), R.id.layout_profilo_recensione)
        assertEquals("market://details?id=it.dalneren.lineapp", shadowOf(main).nextStartedActivity.dataString)
        tocca(schermo<Fragment_profilo>(), R.id.layout_profilo_condividi)
        // Sharing goes through a chooser, so the text sits on the intent wrapped in EXTRA_INTENT,
        // not on the started intent.
        val condividi = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://play.google.com/store/apps/details?id=it.dalneren.lineapp", condividi.getStringExtra(Intent.EXTRA_TEXT))
        apreLaScuola101(schermo<Fragment_profilo>(), R.id.layout_profilo_miascuola)
    }

    @Test
    fun senzaUrlNeSponsorNeScuolaLeLoroRigheSonoNascoste() {
        val config = server.archivio.tutti("configurazione")[0]
        // Fields removed before profilo(), so the configuration the splash reads already lacks
        // them.
        for (campo in listOf("url_giochi", "url_webcam", "url_compravendi")) config.remove(campo)
        config.getAsJsonObject("sponsor").addProperty("presenza", false)
        val profilo = profilo()
        for (riga in listOf(R.id.layout_profilo_webcam, R.id.layout_profilo_buysell, R.id.layout_profilo_gioca,
                R.id.layout_profilo_sponsor, R.id.layout_profilo_miascuola))
            // Each row is expected GONE, not INVISIBLE, so it also takes no space.
            assertEquals(View.GONE, profilo.requireView().findViewById<View>(riga).visibility)
    }

    @Test
    fun logoutEsceSvuotaLePreferenzeEApreIlLogin() {
        // Creates the account through the test's account helper before signing in, so that
        // FirebaseAuth has a current user for logout to clear.
        account(MARCO, PASSWORD)
        FirebaseAuth.getInstance().signInWithEmailAndPassword(MARCO, PASSWORD)
        tocca(profilo(), R.id.button_profilo_logout)
        avviata(main, LoginActivity::class.java)
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Logout leaves these three preferences as empty strings, not null.
        assertEquals(listOf("", "", ""), listOf(AppPreferences.uid, AppPreferences.nome_utente, AppPreferences.avatar))
        assertNull(MainActivity.datiDash)
    }

    @Test
    fun cercaUtenteVuoleTreCaratteriPoiMostraITrovatiEApreIlProfilo() {
        tocca(profilo(), R.id.layout_profilo_cerca_utente)
        val ricerca = schermo<Fragment_profilo_cerca_utente>()
        val campo = ricerca.requireView().findViewById<EditText>(R.id.ricerca)
        campo.setText("bi")
        campo.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // A two-character query only shows this toast, and the next assertion checks that no
        // cercautente request was sent.
        assertEquals("Inserisci almeno 3 caratteri", ShadowToast.getTextOfLatestToast())
        assertTrue("cercautente" !in server.azioniRicevute)
        campo.setText("ver")
        campo.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Three characters are enough; the query is expected to match exactly one user.
        assertEquals(listOf("Luca Verdi"), righe(ricerca, R.id.recycler_view_cerca_utente, R.id.text_view_nominativo_utente_seguito, 1))
        riga(ricerca, R.id.recycler_view_cerca_utente, 0).findViewById<View>(R.id.layout_riga_utente_seguito).performClick()
        caricato("Luca Verdi")
    }

    @Test
    fun paginaDiErroreDelServerPerProfiloERicercaNonFaCadereLApp() {
        // Both actions answer with an HTML page from the start, so the section's own profile
        // request meets the error before any tap.
        val sezione = profilo { for (azione in listOf("getutenteprofilo", "cercautente")) server.rotta(azione) { "<html>errore</html>" } }
        aspetta("errore") { ShadowToast.getTextOfLatestToast() == "Errore durante la richiesta, riprova" }
        tocca(sezione, R.id.layout_profilo_cerca_utente)
        schermo<Fragment_profilo_cerca_utente>().requireView().findViewById<EditText>(R.id.ricerca).apply { setText("ver"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        // Waits only for the request to reach the server; the answer comes back later.
        aspetta("ricerca") { "cercautente" in server.azioniRicevute }
        // Real time for the HTML answer to come back, then an idle to run its callback; the test
        // passes as long as neither step throws.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun chiusoPrimaDellaRispostaIlProfiloNonFaCadereLApp() {
        profilo()
        // Two profile requests must be seen first, so that the count of 3 below can only come from
        // the dialog opened next.
        aspetta("profilo della sezione") { server.azioniRicevute.count { it == "getutenteprofilo" } == 2 }
        // her profile as a dialog (as from a report's author), closed before its data arrive
        val apri = { Fragment_profilo_dettaglio("2").also { it.show(main.supportFragmentManager, "signature"); main.supportFragmentManager.executePendingTransactions() } }
        val chiudi = { f: Fragment_profilo_dettaglio -> f.dismiss(); main.supportFragmentManager.executePendingTransactions() }
        // Dismissed at once; the wait below confirms its request was still sent.
        chiudi(apri())
        aspetta("profilo chiesto") { server.azioniRicevute.count { it == "getutenteprofilo" } == 3 }
        // Lets the late profile answer reach a fragment that no longer has a view.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // then closed just after tapping to stop following her
        val giulia = apri()
        aspetta("profilo") { giulia.view?.findViewById<Button>(R.id.image_button_follow)?.text == "Following" }
        // The unfollow tap is followed immediately by dismissal, so the setfollowutente answer
        // lands after the screen is gone.
        giulia.requireView().findViewById<View>(R.id.image_button_follow).performClick()
        chiudi(giulia)
        aspetta("follow") { "setfollowutente" in server.azioniRicevute }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun ilProfiloDiUnUtenteMostraDatiSurfbookScuolaSpotESeguireCambiaIlConteggio() {
        profilo()
        val giulia = profiloDi("giulia", "Giulia Bianchi")
        // The level line ends with a katakana middle dot and a space.
        assertEquals("Surf Lv 2 \u30FB ", testo(giulia, R.id.text_view_profilo_dettaglio_livello))
        assertEquals("Italia", testo(giulia, R.id.text_view_profilo_dettaglio_paese))
        assertEquals("1 followers", testo(giulia, R.id.text_view_profilo_dettaglio_followers))
        assertEquals("Istruttrice di surf a Varazze", testo(giulia, R.id.textView_frasepresentazione))
        assertEquals("Scuola Surf Varazze ", testo(giulia, R.id.text_view_nome_scuola_associata))
        assertEquals(listOf("Varazze - Il Muretto", "Levanto"),
            righe(giulia, R.id.recyclerview_gallery_utente_surfcam, R.id.text_view_surfcam_spot, 2))

        tocca(giulia, R.id.layout_profilo_dettaglio_spot_seguiti)
        val spot = schermo<Fragment_profilo_dettaglio_spot_preferiti>()
        assertEquals(listOf("Varazze - Il Muretto"), righe(spot, R.id.recycler_view_spot_preferiti_dettaglio_profilo, R.id.text_view_nome_spot_preferito, 1))
        // Back from the list of followed spots to the profile, whose follow button the next lines
        // use.
        tocca(spot, R.id.image_button_indietro_spot_seguiti)

        // Marco follows Giulia: a tap unfollows; opened again she has one follower less, and a tap follows again
        val segui = giulia.requireView().findViewById<Button>(R.id.image_button_follow)
        assertEquals("Following", segui.text.toString())
        segui.performClick()
        aspetta("non seguita") { segui.text.toString() == "Follow" }
        // Unfollowing removes the follow_utenti row for id_utente "2" from the archive.
        assertTrue(server.archivio.filtra("follow_utenti", "id_utente", "2").isEmpty())
        // Opens the profile again with a fresh fetch, which is why the count drops to 0 followers.
        Apri(main).utente("2")
        val dinuovo = caricato("Giulia Bianchi")
        assertEquals("0 followers", testo(dinuovo, R.id.text_view_profilo_dettaglio_followers))
        val segui2 = dinuovo.requireView().findViewById<Button>(R.id.image_button_follow)
        assertEquals("Follow", segui2.text.toString())
        segui2.performClick()
        aspetta("seguita") { segui2.text.toString() == "Following" }
        // Following again stores exactly one row, whose uid is MARCO_UID.
        assertEquals(listOf(MARCO_UID), server.archivio.filtra("follow_utenti", "id_utente", "2").map { testo(it, "uid") })

        // Changed before the list opens, so certificate 702 is bound as code 5.
        server.archivio.trova("brevetti", "id_brevetto", "702")!!.addProperty("tipo_brevetto", "5")
        tocca(schermo<Fragment_profilo_dettaglio>(), R.id.layout_profilo_brevetti)
        val brevetti = dialogo<Fragment_brevetti>()
        assertEquals(listOf("Istruttore FISSW primo livello", "SUP acque piatte"),
            righe(brevetti, R.id.recycler_view_brevetti, R.id.text_view_titolo_brevetto, 2))
        // a row holder recycled from a code 5 certificate (no subtitle) to a code 1 one shows its subtitle
        assertEquals(View.VISIBLE, riciclata(brevetti, R.id.recycler_view_brevetti, 1, 0).findViewById<View>(R.id.text_view_sottotitolo_brevetto).visibility)
        // On another user's certificate list the add button is GONE; from one's own edit screen it
        // can be tapped, as brevettiInModifica… does.
        assertEquals(View.GONE, brevetti.requireView().findViewById<View>(R.id.button_aggiungi_brevetto).visibility)
        tocca(brevetti, R.id.image_button_chiudi_brevetti)

        apreLaScuola101(schermo<Fragment_profilo_dettaglio>(), R.id.layout_scuola_associata)
    }

    @Test
    fun dalMioProfiloScuoleSeguiteSeguitiEFollowerDiUnoDiLoro() {
        tocca(profilo(), R.id.text_view_profilo_mostra)
        val mio = caricato("Marco Rossi")
        // On one's own profile the follow button is hidden and the edit icon is shown.
        assertEquals(View.GONE, mio.requireView().findViewById<View>(R.id.image_button_follow).visibility)
        assertEquals(View.VISIBLE, mio.requireView().findViewById<View>(R.id.image_view_edit_profilo).visibility)
        tocca(mio, R.id.layout_profilo_dettaglio_scuole_seguite)
        val scuole = schermo<Fragment_profilo_dettaglio_scuole_seguite>()
        assertEquals(listOf("Scuola Surf Varazze"), righe(scuole, R.id.recycler_view_scuole_seguite_dettaglio_profilo, R.id.text_view_nome_scuola_seguita, 1))
        indietro()

        tocca(schermo<Fragment_profilo_dettaglio>(), R.id.layout_profilo_dettaglio_utenti_seguiti)
        val seguiti = schermo<Fragment_lista_utenti>()
        assertEquals(listOf("Giulia Bianchi"), utenti(seguiti, 1))
        // Clicks the row view itself, not its inner layout.
        riga(seguiti, R.id.recycler_view_lista_utenti, 0).performClick()
        val giulia = caricato("Giulia Bianchi")
        tocca(giulia, R.id.text_view_profilo_dettaglio_followers)
        assertEquals(listOf("Marco Rossi"), utenti(schermo(), 1))
        // back on her profile, its data are still there
        indietro()
        assertEquals("Giulia Bianchi", testo(schermo<Fragment_profilo_dettaglio>(), R.id.text_view_profilo_dettaglio_nome_cognome))
        // Checks the same fragment instance as before the back press, so the text must have
        // survived without a new fetch.
        assertEquals("1 followers", testo(giulia, R.id.text_view_profilo_dettaglio_followers))
    }

    @Test
    fun likeEFollowerDiSpotScuolePostSegnalazioniEPrevisioniMostranoGliUtentiGiusti() {
        profilo()
        server.archivio.tutti("like").add(JsonObject().apply {
            // A like on forecast 501 by another uid, so the 501 case lists exactly one user.
            addProperty("uid", "25257e2e3b0633f98c6ef8e0fda3"); addProperty("tipo", "previsione"); addProperty("id", "501") })
        // Each case is (like type, item id, expected names); type 5 covers both a report (401) and
        // a forecast (501).
        val casi = listOf(Triple(3, "1", listOf("Marco Rossi", "Luca Verdi")), Triple(3, "101", listOf("Marco Rossi")),
            Triple(4, "301", listOf("Giulia Bianchi")), Triple(5, "401", listOf("Marco Rossi")), Triple(5, "501", listOf("Luca Verdi")))
        for ((tipo, id, nomi) in casi) {
            Apri(main).like(tipo, id)
            // The message names the case, so a failure shows which type and id went wrong.
            assertEquals("$tipo $id", nomi, utenti(schermo(), nomi.size))
        }
        // a forecast's id is first asked as a report
        assertEquals(listOf("getlikesegnalazione", "getlikeprevisione"), server.azioniRicevute.takeLast(2))
        // Row 0 of the last list, the 501 case, opens that user's profile.
        riga(schermo<Fragment_lista_utenti>(), R.id.recycler_view_lista_utenti, 0).performClick()
        caricato("Luca Verdi")
        // Marco now follows Luca: a row holder recycled from Marco's row to Luca's drops the not-followed icon
        server.archivio.tutti("follow_utenti").add(JsonObject().apply { addProperty("uid", MARCO_UID); addProperty("id_utente", "3") })
        Apri(main).like(3, "1")
        val follower = schermo<Fragment_lista_utenti>()
        utenti(follower, 2)
        // compoundDrawables[2] is the right-hand drawable; binding row 0 then row 1 must leave it
        // null for the followed user.
        assertNull(riciclata(follower, R.id.recycler_view_lista_utenti, 0, 1).findViewById<TextView>(R.id.text_view_livello_surf_utente_seguito).compoundDrawables[2])
    }

    @Test
    fun modificaProfiloSalvaDatiLivelloPaeseEDiventaIstruttore() {
        profilo()
        var edit = modifica()
        val v = edit.requireView()
        val spinner = v.findViewById<Spinner>(R.id.spinner_edit_paese)
        // Six countries mean the country list has loaded; selecting earlier would target an empty
        // adapter.
        aspetta("paesi") { spinner.adapter?.count == 6 }
        v.findViewById<EditText>(R.id.edit_text_edit_profilo_nome).setText("Marco Antonio")
        v.findViewById<EditText>(R.id.edit_text_edit_profilo_presentazione).setText("Long e shortboard")
        v.findViewById<Switch>(R.id.switch_edit_profilo_lv3).performClick()
        // The country field is tapped first; the text shown is updated by the spinner selection.
        v.findViewById<View>(R.id.edit_text_edit_nazione).performClick()
        // Position 2 gives Francia, which the save below stores as iso_nazione FR.
        spinner.setSelection(2)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Francia", v.findViewById<TextView>(R.id.edit_text_edit_nazione).text.toString())
        tocca(edit, R.id.button_edit_profilo_salva)
        val mio = caricato("Marco Antonio Rossi")
        // A successful save closes the edit dialog.
        assertTrue(!edit.isAdded)
        val u = utente()
        // Toggling the lv3 switch is what stores livello_surf "3".
        assertEquals(listOf("Marco Antonio", "3", "FR", "Francia", "Long e shortboard"),
            listOf("nome", "livello_surf", "iso_nazione", "nazione", "frase_presentazione").map { testo(u, it) })
        assertEquals("Surf Lv 3 \u30FB ", testo(mio, R.id.text_view_profilo_dettaglio_livello))

        // reopened, the edit screen shows what was saved
        tocca(mio, R.id.image_view_edit_profilo)
        edit = dialogo()
        aspetta("paese") { testo(edit, R.id.edit_text_edit_nazione) == "Francia" }
        assertEquals("Marco Antonio", testo(edit, R.id.edit_text_edit_profilo_nome))
        assertTrue(edit.requireView().findViewById<Switch>(R.id.switch_edit_profilo_lv3).isChecked)

        val istruttore = edit.requireView().findViewById<Switch>(R.id.switch_surf_instructor)
        // The instructor switch saves on its own, without Salva, and the add-certificate row
        // appears once the change is accepted.
        istruttore.performClick()
        aspetta("istruttore") { testo(utente(), "flag_coach") == "1" }
        aspetta("brevetti") { edit.requireView().findViewById<View>(R.id.layout_add_brevetto).visibility == View.VISIBLE }
        assertEquals("1", AppPreferences.flag_coach)
    }

    @Test
    fun avatarDallaFotocameraCaricatoUnaVoltaPoiDallaGalleriaQuelloScelto() {
        profilo()
        val edit = modifica()
        tocca(edit, R.id.image_view_profilo_dettaglio_avatar)
        scegliImmagine(R.id.text_view_path_camera) { intent ->
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
            // the camera writes the photo into the file it was handed
            immagine().path!!.let { File(it).copyTo(edit.photoFile!!, true) }
            // A camera result carries no data; the file is what matters.
            Intent()
        }
        attendi("caricamento dalla fotocamera") { testo(utente(), "immagine").endsWith(edit.photoFile!!.name) }
        aspetta("fine") { edit.requireView().findViewById<View>(R.id.progress_bar_update_profilo).visibility == View.GONE }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // The camera photo is uploaded exactly once.
        assertEquals(1, server.azioniRicevute.count { it == "setutenteimmagine" })

        tocca(edit, R.id.image_view_profilo_dettaglio_avatar)
        scegliImmagine(R.id.text_view_path_libreria) { Intent().setData(immagine()) }
        // The stored name is the one the server assigns to the upload.
        attendi("caricamento dalla galleria") { testo(utente(), "immagine").endsWith("avatar_00_01.jpg") }
        val salvato = File(main.cacheDir, "avatar_utente.jpeg")
        aspetta("avatar salvato") { salvato.isFile }
        // After a library pick the avatar preference points at the cached copy as a file URI.
        assertEquals("file://" + salvato.path, AppPreferences.avatar)
    }

    @Test
    fun eliminaAccountDopoConfermaLoTogliDalServerETornaAlLogin() {
        profilo()
        tocca(modifica(), R.id.button_edit_profilo_delete)
        conferma()
        avviata(main, LoginActivity::class.java)
        assertNull(server.archivio.utentePerUid(MARCO_UID))
        // Deletion also removes the follow rows the user made.
        assertTrue(server.archivio.filtra("follow_utenti", "uid", MARCO_UID).isEmpty())
        assertEquals("", AppPreferences.uid)
    }

    @Test
    fun brevettiInModificaAggiuntaCambioEliminazione() {
        // Signs in as GIULIA_UID, who has two certificates, so the list starts with 2 rows.
        profilo(GIULIA_UID)
        val edit = modifica()
        tocca(edit, R.id.layout_add_brevetto)
        val elenco = dialogo<Fragment_brevetti>()
        righe(elenco, R.id.recycler_view_brevetti, R.id.text_view_titolo_brevetto, 2)
        tocca(elenco, R.id.button_aggiungi_brevetto)
        var scheda = dialogo<Fragment_brevetti_dettaglio>()
        // Position 1 of the type spinner is stored as tipo_brevetto "2", as checked below.
        scheda.requireView().findViewById<Spinner>(R.id.spinner_tipo_brevetto).setSelection(1)
        scheda.requireView().findViewById<EditText>(R.id.edit_text_nome_brevetto).setText("ISA Surf Coach")
        tocca(scheda, R.id.text_view_cambia_immagine_brevetto)
        scegliImmagine(R.id.text_view_path_libreria) { Intent().setData(immagine()) }
        tocca(scheda, R.id.button_salva_brevetto)
        righe(elenco, R.id.recycler_view_brevetti, R.id.text_view_titolo_brevetto, 3)
        val nuovo = server.archivio.trova("brevetti", "nome_brevetto", "ISA Surf Coach")!!
        // id_utente "2" is the signed-in user's id, so the new certificate belongs to the owner.
        assertEquals(listOf("2", "2"), listOf(testo(nuovo, "tipo_brevetto"), testo(nuovo, "id_utente")))
        assertTrue(testo(nuovo, "file").contains("/file/"))

        // Row 2 is the new certificate, the last of three.
        riga(elenco, R.id.recycler_view_brevetti, 2).findViewById<View>(R.id.layout_riga_brevetto).performClick()
        scheda = dialogo()
        scheda.requireView().findViewById<EditText>(R.id.edit_text_nome_brevetto).setText("ISA Surf Coach livello 2")
        tocca(scheda, R.id.button_salva_brevetto)
        // nuovo is the archive's own object, so the edit shows up in it.
        aspetta("cambiato") { testo(nuovo, "nome_brevetto") == "ISA Surf Coach livello 2" }

        // Lays the list out again after the change, so riga reads current rows.
        righe(elenco, R.id.recycler_view_brevetti, R.id.text_view_titolo_brevetto, 3)
        riga(elenco, R.id.recycler_view_brevetti, 2).findViewById<View>(R.id.layout_riga_brevetto).performClick()
        tocca(dialogo<Fragment_brevetti_dettaglio>(), R.id.button_elimina_brevetto)
        conferma()
        // Deleting brings the list back to 2 rows.
        righe(elenco, R.id.recycler_view_brevetti, R.id.text_view_titolo_brevetto, 2)
        assertNull(server.archivio.trova("brevetti", "id_brevetto", testo(nuovo, "id_brevetto")))
    }

    @Test
    fun contattaciInviaIlMessaggioCheIlServerConserva() {
        tocca(profilo(), R.id.layout_profilo_contattaci)
        val modulo = schermo<Fragment_profilo_dettaglio_contattaci>()
        // Sending with no message shows this toast and does not leave the form.
        tocca(modulo, R.id.button_contattaci_invia)
        assertEquals("Scrivi il messaggio", ShadowToast.getTextOfLatestToast())
        modulo.requireView().findViewById<EditText>(R.id.edit_text_contattaci_email).setText(MARCO)
        modulo.requireView().findViewById<EditText>(R.id.edit_text_contattaci_oggetto).setText("Nuovo spot")
        modulo.requireView().findViewById<EditText>(R.id.edit_text_contattaci_messaggio).setText("Manca la Caletta di Bergeggi")
        tocca(modulo, R.id.button_contattaci_invia)
        // A successful send returns to the section screen.
        schermo<Fragment_profilo>()
        assertEquals("Messaggio inviato, grazie!", ShadowToast.getTextOfLatestToast())
        // single() also checks that exactly one message was stored.
        val m = server.archivio.tutti("messaggi").single()
        assertEquals(listOf(MARCO_UID, MARCO, "Nuovo spot", "Manca la Caletta di Bergeggi"),
            listOf("uid", "email", "oggetto", "messaggio").map { testo(m, it) })
    }

    @Test
    fun seIlServerRifiutaIstruttoreTornaComEraEIlProfiloNonSiChiude() {
        profilo()
        val edit = modifica()
        // the account is gone from the server meanwhile: every change is refused
        server.archivio.tutti("utenti").remove(utente())
        val istruttore = edit.requireView().findViewById<Switch>(R.id.switch_surf_instructor)
        // Toasts are counted from here, so earlier toasts do not affect the waits below.
        val toast = ShadowToast.shownToastCount()
        istruttore.performClick()
        aspetta("rifiuto") { ShadowToast.shownToastCount() == toast + 1 }
        // A refused change puts the switch back unchecked.
        assertEquals(false, istruttore.isChecked)
        tocca(edit, R.id.button_edit_profilo_salva)
        aspetta("rifiuto") { ShadowToast.shownToastCount() == toast + 2 }
        assertEquals("Errore durante la richiesta, riprova", ShadowToast.getTextOfLatestToast())
        // A refused save leaves the edit dialog open.
        assertTrue(edit.isAdded)
        assertTrue(AppPreferences.flag_coach != "1")
    }
}
