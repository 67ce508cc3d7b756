/*
 * Drives the app's news area under Robolectric against the test server reached through `server`.
 * Every test first signs a user in by copying that user's record from the server's archive into
 * AppPreferences, then opens MainActivity as if from a push so it lands on News. It then taps
 * rows, dialogs and forms, and checks the screen, the records the archive now holds, or how many
 * requests of an action the server counted. Static state the app shares across tests (the feed
 * list, the notifications data, MainActivity's filter, presets and location) is reset before each
 * test. Failures are produced in two ways: by swapping a server route for one that throws or
 * answers with an HTML page, or by pointing the lineapp.server property at an address the test
 * expects to fail and restoring it afterwards.
 */
package it.dalneren.lineapp

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import it.dalneren.lineapp.Fragments.Fragment_aggiungi_post
import it.dalneren.lineapp.Fragments.Fragment_aggiungi_previsione
import it.dalneren.lineapp.Fragments.Fragment_aggiungi_segnalazione
import it.dalneren.lineapp.Fragments.Fragment_commento_generico
import it.dalneren.lineapp.Fragments.Fragment_commento_previsione
import it.dalneren.lineapp.Fragments.Fragment_commento_segnalazione
import it.dalneren.lineapp.Fragments.Fragment_dettaglio_spot
import it.dalneren.lineapp.Fragments.Fragment_dettaglio_spot_mostra_immagine_gallery
import it.dalneren.lineapp.Fragments.ImpostaLikeCallback
import it.dalneren.lineapp.Fragments.Fragment_lista_utenti
import it.dalneren.lineapp.Fragments.Fragment_news
import it.dalneren.lineapp.Fragments.Fragment_news_notifiche
import it.dalneren.lineapp.Fragments.Fragment_notifica_comunicazione
import it.dalneren.lineapp.Fragments.Fragment_profilo_dettaglio
import it.dalneren.lineapp.Fragments.Fragment_profilo_info
import it.dalneren.lineapp.Fragments.fragment_dettaglio_scuola
import it.dalneren.lineapp.Interfacce.CallBackListenerAdd
import it.dalneren.lineapp.Interfacce.CallBackListenerAddSegnalazione
import it.dalneren.lineapp.Adapter.CommentoAdapter
import it.dalneren.lineapp.Adapter.PostLikeCallback
import it.dalneren.lineapp.Adapter.PrevisioneLikeCallback
import it.dalneren.lineapp.Adapter.SegnalazioneLikeCallback
import it.dalneren.lineapp.Model.Bacheca
import it.dalneren.lineapp.Model.Commento
import it.dalneren.lineapp.Model.News
import it.dalneren.lineapp.Model.Scuola
import it.dalneren.lineapp.Model.Segnalazione
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.CallBackListenerAddPost
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.Archivio.Companion.testo
import stubs.server.Richiesta
import stubs.server.registraRotteComuni
import stubs.server.registraRotteNews
import stubs.server.utentePerUid
import java.io.File
import java.time.Duration

/** The news area: the community feed and its rows, comments, notifications, and writing posts, reports and forecasts. */
// a phone-sized list: the first page of the feed never fits whole, so paging starts from a scroll only
@Config(qualifiers = "h300dp")
@RunWith(RobolectricTestRunner::class)
class NewsTest : Prova() {
    /**
     * Set by apriNews. Every helper below that looks up views, fragments, dialogs or started
     * activities reads it, so apriNews has to run before any of them.
     */
    lateinit var main: MainActivity
    /**
     * The second signed-in user of these tests. Unlike the default user, entra finds a school
     * record this user owns and stores it, which is why the school-only tests (commenting or
     * posting as the school, writing a forecast) sign in with this uid.
     */
    private val GIULIA_UID = "12256e7670a534a6942836a612c1"
    /**
     * A getter rather than a stored copy: each read returns Fragment_news.elencoNews as it is at
     * that moment. If the app ever reassigns the field, the next read here follows it.
     */
    private val elenco get() = Fragment_news.elencoNews

    /**
     * Runs before every test. The app keeps the feed rows, the notifications data, the search
     * filter, the presets and the location in static fields that outlive an activity, so without
     * this one test's state would leak into the next.
     */
    @Before
    fun azzera() {
        // Emptied in place, so the same list object the app fills is the one elenco reads.
        elenco.clear()
        // Cleared so notifications loaded in an earlier test can't be read in this one; the
        // notifications test reads this field with !! only after its list has rows.
        Fragment_news.datiNotifiche = null
        // FileProvider keeps its roots across tests, each of which has its own folders
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The starting presets: the community feed with the mondo filter and a location of [0,0].
        // The filter test later sets a real location and expects the filter to read around after
        // the around choice.
        MainActivity.filtroRicercaCommunity = "mondo"
        MainActivity.presetNewsFeed = "community"
        MainActivity.presetScuola = "scuola"
        MainActivity.location = "[0,0]"
    }

    /** Signed in as the login chain leaves it: uid, name, avatar and the school the user runs. */
    private fun entra(uid: String = MARCO_UID) {
        // !! stops the test right away if the uid has no user record in the archive.
        val u = server.archivio.utentePerUid(uid)!!
        // The token is a fixed string, and all the other values come from the user record, so the
        // preferences match what the server holds for that uid.
        AppPreferences.uid = uid
        AppPreferences.token = "token"
        // flag_coach is copied as the text stored in the record; the feed test still expects the
        // delete button on the user's own post whatever this value is.
        AppPreferences.flag_coach = testo(u, "flag_coach")
        AppPreferences.nome_utente = testo(u, "nome") + " " + testo(u, "cognome")
        // Image paths in the archive start with a {server}/ placeholder. It is replaced by the
        // running server's address so the stored avatar URL points at this test server.
        AppPreferences.avatar = testo(u, "immagine").replace("{server}/", server.indirizzo)
        // A school is stored only when one has id_utente_owner equal to this user's id_utente.
        // With none, firstOrNull gives null and the three school preferences are simply not
        // written in this call.
        server.archivio.filtra("scuole", "id_utente_owner", testo(u, "id_utente")).firstOrNull()?.let {
            AppPreferences.id_scuola = testo(it, "id")
            AppPreferences.nome_scuola = testo(it, "nome_scuola")
            AppPreferences.logo_scuola = testo(it, "logo_scuola").replace("{server}/", server.indirizzo)
        }
    }

    /**
     * Runs the main-looper tasks that fall due within the next 50 ms of Robolectric's clock.
     * Helpers call it after taps so view updates and fragment transactions land before the next
     * check. It does not wait for work on other threads, which is why network answers are awaited
     * through aspetta conditions instead.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Opened from a push, MainActivity goes straight to News (the dashboard is another area's). */
    fun apriNews(uid: String = MARCO_UID) {
        // The user and the push flag are both set before apri builds the activity, so MainActivity
        // starts already signed in and on the push path.
        entra(uid)
        // A static flag. Per the KDoc above, it sends MainActivity straight to News instead of the
        // dashboard.
        SplashScreenActivity.entroDanotifica = true
        main = apri(MainActivity::class.java).get()
    }

    /**
     * Index 0 of the News TabLayout is the community feed and index 1 the notifications, as the
     * tests confirm after selecting each. select() only posts the change, so the idle lets the
     * fragment swap happen.
     */
    private fun tab(i: Int) {
        main.findViewById<TabLayout>(R.id.tab_news_fragment).getTabAt(i)!!.select()
        idle()
    }

    /**
     * Selecting tab 0 first means the feed can be fetched even while the notifications tab is
     * showing. The helper returns only after the list's adapter reports at least one row.
     */
    fun feed(): RecyclerView {
        tab(0)
        val rv = main.findViewById<RecyclerView>(R.id.recycler_view_news_community)
        // The adapter is still null before the feed is set up, and that case is counted as zero
        // rows.
        aspetta("righe del feed") { (rv.adapter?.itemCount ?: 0) > 0 }
        return rv
    }

    /** The row of the first feed item that matches, scrolled into view. */
    fun riga(cond: (News) -> Boolean): View {
        // Assumes that index i in elenco is adapter position i, so the matching item's index can
        // be used to scroll to its row.
        val rv = main.findViewById<RecyclerView>(R.id.recycler_view_news_community)
        val i = elenco.indexOfFirst(cond)
        // Fails with a message instead of letting indexOfFirst's -1 reach scrollToPosition.
        assertTrue("riga presente", i >= 0)
        // With the 300dp screen from @Config only a few rows are laid out. Scrolling brings row i
        // into range; otherwise findViewHolderForAdapterPosition would return null and the !!
        // below would fail.
        rv.scrollToPosition(i)
        idle()
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Pull to refresh, as the swipe gesture ends. */
    private fun tira() {
        // Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh on it
        // directly. This is the call the layout makes when a pull ends, done here without playing
        // a touch gesture; the spinner's own state is not changed by it.
        val ascolto = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (ascolto.get(main.findViewById(R.id.swipe_new_community)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * The click target is looked up inside v. If v has no child with that id, findViewById returns
     * null and performClick throws, which fails the test.
     */
    private fun clic(v: View, id: Int) {
        v.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Robolectric's most recently shown dialog, which may already be dismissed. Tests call this
     * right after the tap that opens the dialog they want.
     */
    private fun dialogo(): Dialog = ShadowDialog.getLatestDialog()
    /**
     * The fragment now in MainActivity's main frame, which is where comment screens, profiles,
     * school and spot details and the list of likers show up.
     */
    private fun inPrimoPiano(): Fragment? = main.supportFragmentManager.findFragmentById(R.id.frame_layout_main)
    /**
     * Throws if the frame is empty or its fragment has no view yet.
     */
    private fun schermo(): View = inPrimoPiano()!!.requireView()
    /**
     * The number of requests for this action the server has received so far. Tests compare it
     * before and after a step to know that a new request was made.
     */
    private fun richieste(azione: String) = server.azioniRicevute.count { it == azione }

    /** The comments the list holds (the screen gives the list what room is left, so not all are laid out). */
    private fun voci(rv: RecyclerView): List<Commento> {
        // Idles first so comments just handed to the adapter are included. The cast fails if the
        // list has no CommentoAdapter yet.
        idle()
        return (rv.adapter as CommentoAdapter).commenti
    }

    private fun testi(rv: RecyclerView) = voci(rv).map { it.testo }

    /**
     * In the archive, a comment is tied to its parent by tipo (post, segnalazione or previsione)
     * together with id_parent.
     */
    private fun commenti(tipo: String, id: String) =
        server.archivio.tutti("commenti").filter { testo(it, "tipo") == tipo && testo(it, "id_parent") == id }

    /**
     * True when the archive's like rows hold one for this user, kind and item, so a like toggle
     * can be checked on the server side.
     */
    private fun piace(uid: String, tipo: String, id: String) =
        server.archivio.tutti("like").any { testo(it, "uid") == uid && testo(it, "tipo") == tipo && testo(it, "id") == id }

    /**
     * A local broadcast named NuovaNotifica stands in for an arriving push. It should raise a
     * badge on the notifications tab and on News in the bottom bar; opening that tab should zero
     * the process counter, set the stored unread count to "0" and remove both badges.
     */
    @Test
    fun unaPushMostraIlBadgeCheAprendoLeNotificheSiAzzera() {
        apriNews()
        tab(0)
        LocalBroadcastManager.getInstance(main).sendBroadcast(Intent("NuovaNotifica"))
        idle()
        val schede = main.findViewById<TabLayout>(R.id.tab_news_fragment)
        val navigazione = main.findViewById<BottomNavigationView>(R.id.navigazione_main)
        // (the count is the process's: every MainActivity still registered counts the push)
        assertTrue(MainActivity.count > 0)
        assertTrue(schede.getTabAt(1)!!.badge!!.isVisible)
        assertTrue(navigazione.getBadge(R.id.navigazione_news)!!.isVisible)
        tab(1)
        assertEquals(0, MainActivity.count)
        assertEquals("0", AppPreferences.notifiche_non_lette)
        // The badge is expected to be null rather than hidden, so the app removes it instead of
        // only making it invisible.
        assertNull(schede.getTabAt(1)!!.badge)
        assertNull(navigazione.getBadge(R.id.navigazione_news))
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container_news) is Fragment_news_notifiche)
        // once News is left for another section only MainActivity's receiver is left
        navigazione.selectedItemId = R.id.navigazione_dashboard
        idle()
        // LocalBroadcastManager's private mReceivers map has one entry per registered receiver, so
        // its size counts the receivers still registered.
        val ricevitori = LocalBroadcastManager::class.java.getDeclaredField("mReceivers").apply { isAccessible = true }
        assertEquals(1, (ricevitori.get(LocalBroadcastManager.getInstance(main)) as Map<*, *>).size)
    }

    /**
     * The first page of six items covers all four row kinds. Scrolling to the end loads two more,
     * and a pull reloads from the start.
     */
    @Test
    fun ilFeedMostraLeQuattroSpecieCaricaAltroInFondoERicaricaTirando() {
        apriNews()
        val rv = feed()
        // Each item is keyed by id, falling back to id_previsione and then id_segnalazione when
        // the previous one is empty. For example, 501 has no id but has id_previsione 501.
        assertEquals(listOf("304", "501", "302", "701", "401", "301"), elenco.map { it.id.ifEmpty { it.id_previsione.ifEmpty { it.id_segnalazione } } })
        // The six rows produce view types 0 to 3, so all four kinds appear on the first page.
        assertEquals(setOf(0, 1, 2, 3), (0 until 6).map { rv.adapter!!.getItemViewType(it) }.toSet())
        assertEquals("Banzai oggi era perfetto, tre ore in acqua.", riga { it.id == "304" }.findViewById<TextView>(R.id.text_view_testo_bacheca_spot).text.toString())
        // my own post (flag_coach not yet known) shows its delete button
        assertEquals(View.VISIBLE, riga { it.id == "301" }.findViewById<View>(R.id.image_button_operazioni_post).visibility)
        // back from the notifications tab the kept rows show and paging goes on after them
        tab(1); tab(0)
        val lista = main.findViewById<RecyclerView>(R.id.recycler_view_news_community)
        // Scrolling to row 5, the last of six, makes the list ask for the next page. This reaches
        // two more items, the last being 303.
        lista.scrollToPosition(5); idle()
        aspetta("pagina seguente") { elenco.size == 8 }
        assertEquals("303", elenco.last().id)
        // Showing 303's row, now the last one, and idling must not fetch another page: the list
        // stays at eight items.
        riga { it.id == "303" }
        idle()
        assertEquals(8, elenco.size)
        tira()
        // At least three getcommunity requests (first page, second page, refresh), plus the wait
        // for six rows and an adapter, make sure the reload has replaced the list, which again
        // starts with 304.
        aspetta("ricarica") { richieste("getcommunity") >= 3 && elenco.size >= 6 && lista.adapter != null }
        assertEquals("304", elenco[0].id)
    }

    /**
     * After a load-more fails, the next scroll to the end has to load the page. Three kinds of
     * failure are covered: no answer, a thrown error on the server, and an HTML page.
     */
    @Test
    fun dopoUnLoadMoreFallitoIlFeedCaricaAncora() {
        apriNews()
        val rv = feed()
        // The address is expected to fail, which the wait for the request_error toast confirms. It
        // is put back right after the toast, so later requests reach the server again.
        System.setProperty("lineapp.server", "http://127.0.0.1:9/")
        rv.scrollToPosition(5); idle()
        aspetta("errore") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.request_error) }
        // The load-more progress bar has to be hidden again after the error.
        assertEquals(View.GONE, main.findViewById<ProgressBar>(R.id.progressBar_load_more).visibility)
        System.setProperty("lineapp.server", server.indirizzo)
        // an error answer of the server, or an error page, does the same, and the page is asked again
        for (errore in listOf<(Richiesta) -> Any?>({ throw RuntimeException("x") }, { "<html>errore</html>" })) {
            server.rotta("getcommunity", errore)
            val prima = ShadowToast.shownToastCount()
            // Scrolling to the top and back to the end gives the list a new scroll to react to;
            // staying at row 5 would start no new load.
            rv.scrollToPosition(0); idle()
            rv.scrollToPosition(5); idle()
            // Toasts are counted rather than read, because every round shows the same error text.
            aspetta("errore del server") { ShadowToast.shownToastCount() > prima }
        }
        // Puts back the news routes that the failing rounds replaced.
        registraRotteNews(server)
        var annunciate = false
        // onChanged is fired by notifyDataSetChanged on the adapter the list shows, which is what
        // the flag checks below.
        rv.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() { override fun onChanged() { annunciate = true } })
        rv.scrollToPosition(0); idle()
        rv.scrollToPosition(5); idle()
        aspetta("pagina seguente") { elenco.size == 8 }
        assertEquals("303", elenco.last().id)
        // the new rows are announced to the adapter that the list shows
        assertTrue(annunciate)
        // a refresh that fails after the tab was left
        System.setProperty("lineapp.server", "http://127.0.0.1:9/")
        // The refresh starts against the failing address, and then the tab is left before the
        // answer can arrive.
        tira()
        main.findViewById<TabLayout>(R.id.tab_news_fragment).getTabAt(1)!!.select()
        // Runs the tab switch's fragment transaction now, before the address is restored. The ten
        // short waits then give the failed answer time to reach the main thread; the test passes
        // if nothing throws.
        main.supportFragmentManager.executePendingTransactions()
        System.setProperty("lineapp.server", server.indirizzo)
        repeat(10) { Thread.sleep(50); idle() }
    }

    /**
     * Three choices of the filter dialog are exercised. Cancel keeps the six rows, followed
     * reloads without post 304, and around reloads with three items and stores the around filter.
     */
    @Test
    fun ilFiltroSceglieSeguitiOIntornoEAnnullareLasciaLaLista() {
        apriNews()
        // A real location, replacing the [0,0] from azzera, for the around choice below.
        MainActivity.location = "[44.17,9.61]"
        feed()
        val filtro = main.findViewById<View>(R.id.image_view_filtro_community)
        filtro.performClick(); idle()
        clic(dialogo().findViewById<View>(R.id.text_view_annulla_filtra).rootView, R.id.text_view_annulla_filtra)
        assertEquals(6, elenco.size)
        assertEquals(6, main.findViewById<RecyclerView>(R.id.recycler_view_news_community).adapter!!.itemCount)
        filtro.performClick(); idle()
        clic(dialogo().findViewById<View>(R.id.text_view_seguiti).rootView, R.id.text_view_seguiti)
        // The second getcommunity request is the reload for the followed choice; counting it
        // separates the reload from the six rows already shown.
        aspetta("feed dei seguiti") { richieste("getcommunity") == 2 && elenco.size == 6 }
        assertEquals("Seguiti", main.findViewById<TextView>(R.id.text_view_testo_filtro_community).text.toString())
        assertFalse(elenco.any { it.id == "304" })
        filtro.performClick(); idle()
        clic(dialogo().findViewById<View>(R.id.text_view_attorno).rootView, R.id.text_view_attorno)
        aspetta("feed intorno") { richieste("getcommunity") == 3 && elenco.isNotEmpty() }
        // Around leaves 701, 401 and 301, keyed by id or, for the report, by id_segnalazione.
        assertEquals(listOf("701", "401", "301"), elenco.map { it.id.ifEmpty { it.id_segnalazione } })
        assertEquals("around", MainActivity.filtroRicercaCommunity)
    }

    /**
     * One like tap each on a post, a report and a forecast. Tapping the forecast's count then
     * opens the list of users who liked it.
     */
    @Test
    fun likeDalleRigheDiPostSegnalazioneEPrevisioneEChiHaMessoLike() {
        apriNews()
        feed()
        // Post 302's count goes to 1 after the tap. The check finds the row again each time
        // because a rebind may give it a new view.
        clic(riga { it.id == "302" }, R.id.image_view_like_bacheca_spot)
        aspetta("like al post") { riga { it.id == "302" }.findViewById<TextView>(R.id.text_view_numero_like_bacheca_spot).text == "1" }
        assertTrue(piace(MARCO_UID, "post", "302"))
        // Report 401 already carries this user's like, so the same kind of tap removes it: the
        // count drops to 0 and the archive row is gone.
        clic(riga { it.id_segnalazione == "401" }, R.id.image_view_like_segnalazione)
        aspetta("like tolto") { riga { it.id_segnalazione == "401" }.findViewById<TextView>(R.id.text_view_numero_like_segnalazione).text == "0" }
        assertFalse(piace(MARCO_UID, "segnalazione", "401"))
        clic(riga { it.id_previsione == "501" }, R.id.image_view_like_previsione)
        aspetta("like alla previsione") { piace(MARCO_UID, "previsione", "501") }
        // Tapping the number rather than the icon opens Fragment_lista_utenti, whose users come
        // from a getlikeprevisione request; it shows one user.
        clic(riga { it.id_previsione == "501" }, R.id.text_view_numero_like_previsione)
        aspetta("lista dei like") { inPrimoPiano() is Fragment_lista_utenti }
        val lista = schermo().findViewById<RecyclerView>(R.id.recycler_view_lista_utenti)
        aspetta("chi ha messo like") { (lista.adapter?.itemCount ?: 0) == 1 }
        assertTrue(server.azioniRicevute.contains("getlikeprevisione"))
    }

    /**
     * Each of the four like callbacks (post, report, forecast and the image viewer's) is handed an
     * HTML page in place of JSON. Each has to show the error and leave the post's like flag as it
     * was.
     */
    @Test
    fun unaPaginaDiErroreAlLikeLasciaIlLikeComEra() {
        apriNews()
        feed()
        // Opening a post image shows the viewer tagged signature. ImpostaLikeCallback below needs
        // that live fragment and its view.
        clic(riga { it.id == "301" }, R.id.image_view_immagine_bacheca)
        val visore = main.supportFragmentManager.findFragmentByTag("signature") as Fragment_dettaglio_spot_mostra_immagine_gallery
        server.rotta("setlikepostbacheca") { "<html>errore</html>" }
        val post = elenco.first { it.id == "302" }
        val v = riga { it.id == "302" }
        // A bare request to the app's like URL. Because the route is replaced, each callback
        // receives the HTML page as its response.
        val richiesta = Request.Builder().url(QueryUrl(TipoUrl.SETLIKEPOSTBACHECA).urlCompleto).post("{}".toRequestBody()).build()
        for (callback in listOf(PostLikeCallback(post, v), SegnalazioneLikeCallback(post, v), PrevisioneLikeCallback(post, v),
                ImpostaLikeCallback(visore, kotlin.jvm.internal.Ref.IntRef(), kotlin.jvm.internal.Ref.ObjectRef(), visore.requireView())))
            // enqueue runs each call on OkHttp's own threads, so the callbacks get their responses
            // off the main thread.
            OkHttpClient().newCall(richiesta).enqueue(callback)
        // Four requests received means every call went out; the toast shows that the error was
        // handled.
        aspetta("errore") { richieste("setlikepostbacheca") == 4 && ShadowToast.getTextOfLatestToast() == main.getString(R.string.request_error) }
        // Gives work the callbacks posted time to run before the flag is read.
        repeat(5) { Thread.sleep(50); idle() }
        assertEquals("0", post.flag_like_utente)
    }

    /**
     * On a post's comment screen: a failed open, then reading, writing, editing and deleting a
     * comment, liking the post, and a failed reload after sending.
     */
    @Test
    fun commentiDiUnPostLeggoScrivoModificoCancelloEMettoLike() {
        apriNews()
        feed()
        // an error answer opens nothing and shows the error
        server.rotta("getbachecaspotcommenti") { throw RuntimeException("x") }
        clic(riga { it.id == "301" }, R.id.constraint_layout_riga_bacheca)
        aspetta("errore") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.request_error) }
        // Restores the common routes, replacing the throwing comments route.
        registraRotteComuni(server)
        clic(riga { it.id == "301" }, R.id.constraint_layout_riga_bacheca)
        aspetta("commenti del post") { inPrimoPiano() is Fragment_commento_generico }
        val rv = schermo().findViewById<RecyclerView>(R.id.recycler_view_commenti_generale)
        // Post 301 starts with a single comment.
        assertEquals(listOf("Che invidia!"), testi(rv))
        scriviCommento(R.id.edit_text_testo_commento_generale, R.id.button_invia_commento_generico, "Domani ci sono anch'io")
        aspetta("commento mostrato") { testi(rv).contains("Domani ci sono anch'io") }
        // The comment just written is the archive entry with id_utente_owner 1. Its id is kept so
        // the test can check it is gone after the delete.
        val mio = commenti("post", "301").first { testo(it, "id_utente_owner") == "1" }
        // true because this screen asks for confirmation before deleting.
        modificaECancella(rv, R.id.edit_text_testo_commento_generale, R.id.button_invia_commento_generico, "post", "301", true)
        assertTrue(commenti("post", "301").none { testo(it, "id_comments") == testo(mio, "id_comments") })
        clic(schermo(), R.id.image_view_icona_like)
        aspetta("like dal commento") { piace(MARCO_UID, "post", "301") }
        // The post's count reads 2 after this user's like, so one other like was already there.
        aspetta("conteggio") { schermo().findViewById<TextView>(R.id.text_view_numero_like).text == "2" }
        // an error page in place of the reloaded comments leaves the list as it was
        server.rotta("getbachecaspotcommenti") { "<html>errore</html>" }
        // The request count taken before sending tells the wait below when the comment reload has
        // happened. The short sleeps then let the failed reload reach the main thread before the
        // list is checked.
        val prima = richieste("getbachecaspotcommenti")
        scriviCommento(R.id.edit_text_testo_commento_generale, R.id.button_invia_commento_generico, "Ancora io")
        aspetta("ricarica") { richieste("getbachecaspotcommenti") > prima }
        repeat(5) { Thread.sleep(50); idle() }
        assertFalse(testi(rv).contains("Ancora io"))
    }

    /**
     * Focus, then text, then an idle before tapping send, so anything the text change posts has
     * run when the send button is clicked.
     */
    private fun scriviCommento(campo: Int, invia: Int, testo: String) {
        val edit = schermo().findViewById<EditText>(campo)
        edit.requestFocus()
        edit.setText(testo)
        idle()
        clic(schermo(), invia)
    }

    /** Edits my comment through its menu, then deletes it (confirming where the screen asks). */
    private fun modificaECancella(rv: RecyclerView, campo: Int, invia: Int, tipo: String, id: String, conferma: Boolean) {
        // Builds and binds a fresh view holder for this user's comment instead of looking for the
        // one on screen, which may not be laid out. Its edit icon has to be visible, and it must
        // show the signed-in user's name.
        fun mioMenu() {
            val adapter = rv.adapter as CommentoAdapter
            // indexOfFirst gives -1 when none of the comments is this user's.
            val i = voci(rv).indexOfFirst { it.id_utente_owner == AppPreferences.uid }
            val riga = adapter.createViewHolder(rv, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
            assertEquals(View.VISIBLE, riga.findViewById<View>(R.id.image_view_modifica_commento).visibility)
            assertEquals("Marco Rossi", riga.findViewById<TextView>(R.id.text_view_nome_utente_commento).text.toString())
            clic(riga, R.id.image_view_modifica_commento)
        }
        mioMenu()
        // The comment menu is a dialog, so its decor view is the parent in which the option is
        // looked up.
        clic(dialogo().window!!.decorView, R.id.text_view_modifica_commento)
        // The edit reuses the screen's comment field and send button.
        schermo().findViewById<EditText>(campo).setText("Corretto")
        clic(schermo(), invia)
        aspetta("commento modificato") { commenti(tipo, id).any { testo(it, "testo") == "Corretto" } }
        aspetta("modifica mostrata") { testi(rv).contains("Corretto") }
        mioMenu()
        clic(dialogo().window!!.decorView, R.id.text_view_cancella_commento)
        // Only some screens ask for a confirmation; the report screen is called with false.
        if (conferma) clic(dialogo().window!!.decorView, R.id.button_confirm_dialog)
        // Done once the archive has no comment with the edited text under that parent.
        aspetta("commento cancellato") { commenti(tipo, id).none { testo(it, "testo") == "Corretto" } }
        aspetta("cancellazione mostrata") { !testi(rv).contains("Corretto") }
    }

    /**
     * The same comment cycle as for posts, on a report's screen, plus removing the report's like
     * and leaving the screen while a comment is being sent.
     */
    @Test
    fun commentiDiUnaSegnalazioneLeggoScrivoModificoCancelloEMettoLike() {
        apriNews()
        feed()
        clic(riga { it.id_segnalazione == "401" }, R.id.relative_layout_riga_segnalazione)
        aspetta("commenti della segnalazione") { inPrimoPiano() is Fragment_commento_segnalazione }
        val rv = schermo().findViewById<RecyclerView>(R.id.recycler_view_commenti_segnalazione)
        // The report starts with a single comment.
        assertEquals(1, testi(rv).size)
        scriviCommento(R.id.edit_text_testo_commento_segnalazione, R.id.button_invia_commento_segnalazione, "Vengo anch'io")
        aspetta("commento mostrato") { testi(rv).contains("Vengo anch'io") }
        modificaECancella(rv, R.id.edit_text_testo_commento_segnalazione, R.id.button_invia_commento_segnalazione, "segnalazione", "401", false)
        // This user already likes report 401, so this icon takes the like away.
        clic(schermo(), R.id.image_view_like_commento_commento_segnalazione)
        aspetta("like tolto") { !piace(MARCO_UID, "segnalazione", "401") }
        // Back while a comment is on its way: its answer finds the screen gone
        val campo = schermo().findViewById<EditText>(R.id.edit_text_testo_commento_segnalazione)
        campo.requestFocus()
        campo.setText("Ci vediamo")
        schermo().findViewById<View>(R.id.button_invia_commento_segnalazione).performClick()
        // popBackStackImmediate removes the screen at once, while the comment's request is still
        // out.
        main.supportFragmentManager.popBackStackImmediate()
        // The field object outlives the screen. Its text turning empty shows the answer was
        // handled after the screen had gone.
        aspetta("risposta al commento") { campo.text.isEmpty() }
        idle()
    }

    /**
     * The comment cycle on a forecast's screen, with a confirmation before the delete, and a like
     * on the forecast.
     */
    @Test
    fun commentiDiUnaPrevisioneLeggoScrivoModificoCancelloEMettoLike() {
        apriNews()
        feed()
        clic(riga { it.id_previsione == "501" }, R.id.relative_layout_riga_previsione)
        aspetta("commenti della previsione") { inPrimoPiano() is Fragment_commento_previsione }
        val rv = schermo().findViewById<RecyclerView>(R.id.recycler_view_commenti_previsione)
        // The one comment is awaited here because it may arrive after the screen shows.
        aspetta("commenti caricati") { testi(rv).size == 1 }
        scriviCommento(R.id.edit_text_testo_commento_previsione, R.id.button_invia_commento_previsione, "Grazie!")
        aspetta("commento mostrato") { testi(rv).contains("Grazie!") }
        modificaECancella(rv, R.id.edit_text_testo_commento_previsione, R.id.button_invia_commento_previsione, "previsione", "501", true)
        clic(schermo(), R.id.image_view_like_previsione)
        aspetta("like alla previsione") { piace(MARCO_UID, "previsione", "501") }
    }

    /**
     * A user who owns a school can choose to comment as that school, and the comment is then
     * stored and shown with the school.
     */
    @Test
    fun chiAmministraUnaScuolaCommentaComeLaScuola() {
        apriNews(GIULIA_UID)
        feed()
        clic(riga { it.id == "301" }, R.id.constraint_layout_riga_bacheca)
        aspetta("commenti del post") { inPrimoPiano() is Fragment_commento_generico }
        // Tapping the avatar opens the publish-as list, with two entries: the user and the school.
        clic(schermo(), R.id.image_view_immagine_utente_commento_generale)
        val lista = dialogo().findViewById<ListView>(R.id.list_view_pubblica_come)
        assertEquals(2, lista.adapter.count)
        // The row view is built from the adapter and clicked directly, so this depends on getView
        // wiring the click to the row.
        lista.adapter.getView(1, null, lista).findViewById<View>(R.id.layout_pubblica_come).performClick()
        idle()
        scriviCommento(R.id.edit_text_testo_commento_generale, R.id.button_invia_commento_generico, "Vi aspettiamo in scuola")
        aspetta("commento della scuola") { commenti("post", "301").any { testo(it, "pubblicacome_id_scuola") == "101" } }
        val rv = schermo().findViewById<RecyclerView>(R.id.recycler_view_commenti_generale)
        // The listed comment carries school 101 and its name.
        aspetta("commento della scuola mostrato") { voci(rv).any { it.pubblicacome_id_scuola == "101" && it.nome_scuola == "Scuola Surf Varazze" } }
    }

    /**
     * From feed rows: the image viewer and its share chooser, the author's profile, the ad's
     * profile, a school's page and a spot's page.
     */
    @Test
    fun dallaRigaSiApronoMediaConCondivisioneAutoreLuogoEAnnuncio() {
        apriNews()
        feed()
        clic(riga { it.id == "301" }, R.id.image_view_immagine_bacheca)
        val visore = main.supportFragmentManager.findFragmentByTag("signature") as Fragment_dettaglio_spot_mostra_immagine_gallery
        aspetta("media del post") { visore.listaMedia.size == 1 }
        visore.requireView().findViewById<View>(R.id.image_view_share_immagine_gallery).performClick()
        dialogo().findViewById<View>(R.id.text_view_condividi_post).performClick()
        // The share goes out as a chooser, whose EXTRA_INTENT carries the post text.
        val scelta = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, scelta.action)
        val condivisa = scelta.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Bella sessione stamattina a Levanto, onde pulite!", condivisa.getStringExtra(Intent.EXTRA_TEXT))
        // The viewer is dismissed and the looper run before the next row is tapped.
        visore.dismiss(); idle()
        clic(riga { it.id == "304" }, R.id.text_view_utente_bacheca_spot)
        assertTrue(inPrimoPiano() is Fragment_profilo_dettaglio)
        main.supportFragmentManager.popBackStackImmediate(); idle()
        // Tapping the image of the ad row 701 opens Fragment_profilo_info.
        clic(riga { it.id == "701" }, R.id.image_view_ads_community)
        assertTrue(inPrimoPiano() is Fragment_profilo_info)
        main.supportFragmentManager.popBackStackImmediate(); idle()
        // Both rows are taken before any click. Tapping 302's author name opens the school page,
        // while 304's opened a user profile.
        val righe = listOf(riga { it.id == "302" }, riga { it.id == "304" })
        clic(righe[0], R.id.text_view_utente_bacheca_spot)
        assertTrue(inPrimoPiano() is fragment_dettaglio_scuola)
        aspetta("scheda della scuola") { main.findViewById<TextView>(R.id.text_view_dettaglio_scuola_nome)?.text?.startsWith("Scuola Surf Varazze") == true }
        main.supportFragmentManager.popBackStackImmediate(); idle()
        // righe[1] was fetched before the school page was opened and popped. Tapping its place
        // opens Fragment_dettaglio_spot.
        clic(righe[1], R.id.textview_destinazione_post)
        assertTrue(inPrimoPiano() is Fragment_dettaglio_spot)
    }

    /**
     * A post, a report and a forecast owned by the second user are each deleted through their
     * row's button and a confirm.
     */
    @Test
    fun cancelloIlMioPostLaMiaSegnalazioneELaMiaPrevisione() {
        apriNews(GIULIA_UID)
        feed()
        // Each pair holds how to find the row and which delete button that row has.
        for ((cond, bottone) in listOf(Pair({ n: News -> n.id == "302" }, R.id.image_button_operazioni_post),
                Pair({ n: News -> n.id_segnalazione == "401" }, R.id.image_button_cancella_segnalazione),
                Pair({ n: News -> n.id_previsione == "501" }, R.id.image_button_cancella_previsione))) {
            clic(riga(cond), bottone)
            clic(dialogo().window!!.decorView, R.id.button_confirm_dialog)
            // Done when the item has left the app's list.
            aspetta("riga tolta") { elenco.none(cond) }
        }
        assertNull(server.archivio.trova("post", "id", "302"))
        assertNull(server.archivio.trova("segnalazioni", "id_segnalazione", "401"))
        assertNull(server.archivio.trova("previsioni", "id_previsione", "501"))
        // Deleting the forecast also removes its comments from the archive.
        assertTrue(commenti("previsione", "501").isEmpty())
    }

    /**
     * A delete that fails, or whose answer arrives after a refresh or after the tab was left, must
     * not crash the app.
     */
    @Test
    fun unaCancellazioneConErroreORispostaDopoRicaricaOUscitaNonFaCadere() {
        apriNews(GIULIA_UID)
        feed()
        // an error answer keeps the row and shows the error
        server.rotta("delpostbacheca") { throw RuntimeException("x") }
        clic(riga { it.id == "302" }, R.id.image_button_operazioni_post)
        clic(dialogo().window!!.decorView, R.id.button_confirm_dialog)
        aspetta("errore") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.request_error) }
        assertTrue(elenco.any { it.id == "302" })
        // The confirm dialog is still up after the error, so the test closes it.
        dialogo().dismiss()
        registraRotteNews(server)
        // the list is refreshed (and the refresh fails) while the delete is on its way
        clic(riga { it.id == "302" }, R.id.image_button_operazioni_post)
        // Confirmed without idling, so the delete is still out when the refresh starts against the
        // failing address.
        dialogo().findViewById<View>(R.id.button_confirm_dialog).performClick()
        System.setProperty("lineapp.server", "http://127.0.0.1:9/")
        tira()
        System.setProperty("lineapp.server", server.indirizzo)
        // Done when the post is gone from the archive and the confirm dialog is no longer showing.
        aspetta("post cancellato") { server.archivio.trova("post", "id", "302") == null && !dialogo().isShowing }
        // the tab is left while a delete is on its way
        feed()
        clic(riga { it.id_segnalazione == "401" }, R.id.image_button_cancella_segnalazione)
        dialogo().findViewById<View>(R.id.button_confirm_dialog).performClick()
        // The dialog is dismissed and the tab left right after confirming, so the answer arrives
        // to neither.
        dialogo().dismiss()
        main.findViewById<TabLayout>(R.id.tab_news_fragment).getTabAt(1)!!.select()
        main.supportFragmentManager.executePendingTransactions()
        aspetta("segnalazione tolta") { elenco.none { it.id_segnalazione == "401" } }
        assertNull(server.archivio.trova("segnalazioni", "id_segnalazione", "401"))
    }

    /**
     * A post callback that ignores what it is given; these tests read the archive and the feed
     * instead.
     */
    private val nessunPost = object : CallBackListenerAddPost { override fun onDataReceived(bacheca: Bacheca?) {} }

    /** A picture file and its uri, as the gallery or the camera hands it back. */
    private fun immagine(file: File): Uri {
        // Copies a PNG from the server's data folder, so the app receives real image bytes.
        file.parentFile?.mkdirs()
        file.writeBytes(File("stubs/server/dati/file/avatar_marco.png").readBytes())
        return Uri.fromFile(file)
    }

    /**
     * Shows a dialog fragment under the tag signature and idles so its view exists before the test
     * reads it.
     */
    private fun <T : DialogFragment> mostra(dialogo: T): T {
        dialogo.show(main.supportFragmentManager, "signature")
        idle()
        return dialogo
    }

    /**
     * A new post with a gallery picture, a camera picture and a video is saved and appears in the
     * feed. Editing it lists the three stored media, and removing one picture changes the archive.
     */
    @Test
    fun scrivoUnPostConFotoEVideoLoVedoNelFeedPoiLoModificoETolgoUnaFoto() {
        apriNews()
        feed()
        // as the spot screen opens it on Levanto
        val editor = mostra(Fragment_aggiungi_post("1", null, null, nessunPost, "Levanto", null))
        editor.requireView().findViewById<EditText>(R.id.edit_text_testo_post).setText("Sessione all'alba")
        // gallery
        clic(editor.requireView(), R.id.image_btn_choose_library)
        // Gallery choice: the result handed back is an ACTION_PICK intent whose data is the file's
        // uri.
        clic(dialogo().window!!.decorView, R.id.text_view_media_foto)
        var scelta = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, scelta.intent.action)
        shadowOf(main).receiveResult(scelta.intent, Activity.RESULT_OK, Intent().setData(immagine(File(main.cacheDir, "galleria.png"))))
        // camera: the picture goes where EXTRA_OUTPUT says
        clic(editor.requireView(), R.id.image_btn_camera)
        clic(dialogo().window!!.decorView, R.id.text_view_media_foto)
        scelta = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, scelta.intent.action)
        // photoFile is set by the app when it starts the camera, and !! fails if it isn't. The
        // picture is written there and the result carries no data.
        immagine(editor.photoFile!!)
        shadowOf(main).receiveResult(scelta.intent, Activity.RESULT_OK, null)
        // video camera
        clic(editor.requireView(), R.id.image_btn_camera)
        clic(dialogo().window!!.decorView, R.id.text_view_media_video)
        scelta = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, scelta.intent.action)
        // 2048 bytes, which the archive later reports as the stored video's size.
        val video = File(main.cacheDir, "ripresa.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        shadowOf(main).receiveResult(scelta.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        idle()
        // Two pictures and one video.
        assertEquals(3, editor.listaImmagini.size)
        clic(editor.requireView(), R.id.button_aggiungi_post)
        aspetta("post salvato") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.postadded) }
        val post = server.archivio.tutti("post").first { testo(it, "testo") == "Sessione all'alba" }
        // With a video the post type is video. The two pictures go in immagine, and the stored
        // video has the full 2048 bytes.
        assertEquals("video", testo(post, "tipo_post"))
        assertEquals(2, post.getAsJsonArray("immagine").size())
        assertTrue(testo(post, "video").endsWith(".mp4"))
        assertEquals(2048, server.archivio.leggiFile(testo(post, "video").substringAfterLast('/'))!!.size)
        // shown in the feed after a refresh
        tira()
        aspetta("post nel feed") { elenco.firstOrNull()?.testo == "Sessione all'alba" }
        // The play icon marks a row with a video.
        assertEquals(View.VISIBLE, riga { it.testo == "Sessione all'alba" }.findViewById<View>(R.id.image_view_icona_play_bacheca).visibility)
        // edit, as the spot board opens it: the stored media are listed; one image goes
        val modifica = mostra(Fragment_aggiungi_post("1", null, elenco[0].toBacheca(), nessunPost, "Levanto", null))
        val miniature = modifica.requireView().findViewById<RecyclerView>(R.id.recycler_view_thumb_aggiungi_post)
        // All three stored media are listed as thumbnails.
        aspetta("media del post") { (miniature.adapter?.itemCount ?: 0) == 3 }
        idle()
        clic(miniature.findViewHolderForAdapterPosition(0)!!.itemView, R.id.button_rimuovi_added_image)
        // Removing the thumbnail changes the archive right away, before the edit is saved:
        // immagine drops to one entry.
        aspetta("foto tolta") { post.getAsJsonArray("immagine").size() == 1 }
        modifica.requireView().findViewById<EditText>(R.id.edit_text_testo_post).setText("Sessione all'alba, bellissima")
        clic(modifica.requireView(), R.id.button_aggiungi_post)
        aspetta("post modificato") { testo(post, "testo") == "Sessione all'alba, bellissima" }
        assertEquals("video", testo(post, "tipo_post"))
    }

    /**
     * A school post sends the category the form shows; offerta goes to the showcase, while a post
     * made as the user sends no category and no showcase.
     */
    @Test
    fun unPostDellaScuolaMandaLaCategoriaCheMostraEDaPrivatoNonVaInVetrina() {
        apriNews(GIULIA_UID)
        feed()
        // scrivi opens the editor for school 101, runs the given choices, saves, and returns the
        // post the archive then holds.
        val scrivi = { t: String, scegli: (View) -> Unit ->
            val editor = mostra(Fragment_aggiungi_post(null, "101", null, nessunPost, null, "Scuola Surf Varazze"))
            editor.requireView().findViewById<EditText>(R.id.edit_text_testo_post).setText(t)
            scegli(editor.requireView())
            clic(editor.requireView(), R.id.button_aggiungi_post)
            aspetta("post salvato") { server.archivio.tutti("post").any { testo(it, "testo") == t } }
            server.archivio.tutti("post").first { testo(it, "testo") == t }
        }
        // categoria opens the category sheet and taps one choice in it.
        val categoria = { v: View, scelta: Int -> clic(v, R.id.textView_tipo_post_sel); clic(dialogo().window!!.decorView, scelta) }
        // the sheet opened again and left without a choice: the form shows what is sent
        var post = scrivi("Offerta di primavera") { v ->
            categoria(v, R.id.text_view_offerta)
            // The sheet is reopened and cancelled: the label goes back to Standard and the
            // showcase switch is off, so offerta is chosen again.
            clic(v, R.id.textView_tipo_post_sel)
            dialogo().cancel(); idle()
            assertEquals("Standard", v.findViewById<TextView>(R.id.textView_tipo_post_sel).text.toString())
            assertFalse(v.findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isChecked)
            categoria(v, R.id.text_view_offerta)
        }
        // offerta is sent with vetrina 1.
        assertEquals(listOf("offerta", "1"), listOf("categoria_post", "vetrina").map { testo(post, it) })
        // an event, then published as herself: no category, no showcase
        post = scrivi("Serata in spiaggia") { v ->
            categoria(v, R.id.text_view_evento)
            clic(v, R.id.image_view_avatar_aggiungi_post)
            val lista = dialogo().findViewById<ListView>(R.id.list_view_pubblica_come)
            // Row 0 of the publish-as list is the user, not the school.
            lista.adapter.getView(0, null, lista).findViewById<View>(R.id.layout_pubblica_come).performClick()
            idle()
        }
        // Made as the user: empty category, vetrina 0 and no school.
        assertEquals(listOf("", "0", ""), listOf("categoria_post", "vetrina", "pubblicacome_id_scuola").map { testo(post, it) })
    }

    /**
     * Editing a post whose media answer comes after the dialog closed, whose media request fails,
     * or whose save is refused must leave the form usable.
     */
    @Test
    fun laModificaDiUnPostChiusaPrimaDeiMediaORifiutataNonBloccaIlModulo() {
        apriNews()
        feed()
        // A lambda, so each use builds a new editor fragment.
        val modifica = { Fragment_aggiungi_post("1", null, elenco.first { it.id == "301" }.toBacheca(), nessunPost, "Levanto", null) }
        // closed before its media arrive
        modifica().apply { show(main.supportFragmentManager, "signature"); main.supportFragmentManager.executePendingTransactions(); dismiss() }
        main.supportFragmentManager.executePendingTransactions()
        aspetta("media chiesti") { richieste("getbachecaspotdettaglio") == 1 }
        Thread.sleep(300); idle()
        // the media list fails: the dialog opens without them
        server.rotta("getbachecaspotdettaglio") { throw RuntimeException("x") }
        val editor = mostra(modifica())
        aspetta("media chiesti ancora") { richieste("getbachecaspotdettaglio") == 2 }
        Thread.sleep(300); idle()
        // the post was deleted meanwhile: the server says why and the form can be sent again
        server.archivio.tutti("post").remove(server.archivio.trova("post", "id", "301"))
        val v = editor.requireView()
        clic(v, R.id.button_aggiungi_post)
        aspetta("rifiuto") { ShadowToast.getTextOfLatestToast() == "post non trovato" }
        assertEquals(View.GONE, v.findViewById<View>(R.id.layout_please_wait).visibility)
        // The wait layout is hidden and the button enabled again, so the form can be sent again.
        assertTrue(v.findViewById<Button>(R.id.button_aggiungi_post).isEnabled)
    }

    /**
     * A new post's answer has to be handled even after garbage collections while it waits, and an
     * error arriving after the dialog closed must not crash the app.
     */
    @Test
    fun unNuovoPostAttendeLaRispostaAncheDopoUnaGarbageCollectionEUnErroreDopoLaChiusuraNonFaCadereLApp() {
        apriNews()
        feed()
        val nuovo = { mostra(Fragment_aggiungi_post("1", null, null, nessunPost, "Levanto", null)).apply {
            requireView().findViewById<EditText>(R.id.edit_text_testo_post).setText("Onde lunghe") } }
        // arrivata tells the test the request reached the server; risposta holds the server's
        // answer until the test releases it.
        val arrivata = java.util.concurrent.CountDownLatch(1)
        val risposta = java.util.concurrent.CountDownLatch(1)
        server.rotta("setpostbacheca") { arrivata.countDown(); risposta.await(); "{\"status\":true,\"errore\":\"\",\"e\":{}}" }
        var editor = nuovo()
        clic(editor.requireView(), R.id.button_aggiungi_post)
        // the server holds its records until it answers: a wait that reads them would never end
        assertTrue(arrivata.await(10, java.util.concurrent.TimeUnit.SECONDS))
        // Collections run while the request waits. The answer still has to reach the app, which
        // the toast and the closed editor then show.
        repeat(3) { System.gc(); Thread.sleep(50) }
        risposta.countDown()
        aspetta("post salvato") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.postadded) && !editor.isAdded }
        // a server error after the dialog was closed
        server.rotta("setpostbacheca") { throw RuntimeException("x") }
        editor = nuovo()
        // Sent and dismissed at once, so the error arrives after the dialog is gone.
        editor.requireView().findViewById<View>(R.id.button_aggiungi_post).performClick()
        editor.dismiss()
        main.supportFragmentManager.executePendingTransactions()
        aspetta("errore") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.request_error) }
    }

    /**
     * A report with every choice and one picture is saved with the matching values and shows up in
     * the feed.
     */
    @Test
    fun scrivoUnaSegnalazioneConOgniSceltaEUnaFoto() {
        apriNews()
        feed()
        var ricevuta = false
        val editor = mostra(Fragment_aggiungi_segnalazione("1", null, null, object : CallBackListenerAddSegnalazione {
            override fun onDataReceived(segnalazione: Segnalazione?) { ricevuta = true }
        }))
        val v = editor.requireView()
        clic(v, R.id.button_aggiungi_segnalazione)
        // Sending without a rating is refused with the set_surfability toast.
        assertEquals(main.getString(R.string.set_surfability), ShadowToast.getTextOfLatestToast())
        for (id in listOf(R.id.switch_altezza_onda_sopratesta, R.id.switch_affollamento_alto, R.id.switch_vento_forte, R.id.switch_vento_side))
            v.findViewById<Switch>(id).isChecked = true
        clic(v, R.id.smile_4)
        clic(v, R.id.image_btn_choose_library)
        clic(dialogo().window!!.decorView, R.id.text_view_media_foto)
        val scelta = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(scelta.intent, Activity.RESULT_OK, Intent().setData(immagine(File(main.cacheDir, "mare.png"))))
        idle()
        clic(v, R.id.button_aggiungi_segnalazione)
        aspetta("segnalazione salvata") { ricevuta }
        val s = server.archivio.tutti("segnalazioni").last()
        // Spot 1, wave height 4 (over head), crowd 3 (high), quality 4 (smile_4), wind 3 (strong)
        // and wind type 3 (side).
        assertEquals(listOf("1", "4", "3", "4", "3", "3"),
            listOf("id_spot", "altezza_onda", "affollamento", "quality_onda", "qty_vento", "tipo_vento").map { testo(s, it) })
        // Left empty, the text is stored as the hint string.
        assertEquals(main.getString(R.string.news_testo_segnalazione_hint), testo(s, "testo"))
        assertTrue(testo(s, "foto").contains("/file/"))
        aspetta("dialogo chiuso") { !editor.isAdded }
        tira()
        aspetta("segnalazione nel feed") { elenco.firstOrNull()?.id_segnalazione == testo(s, "id_segnalazione") }
        val r = riga { it.id_segnalazione == testo(s, "id_segnalazione") }
        // The row labels the crowd high and the wind type Side.
        assertEquals(main.getString(R.string.high), r.findViewById<TextView>(R.id.text_view_affollamento_segnalazione).text.toString())
        assertEquals("Side", r.findViewById<TextView>(R.id.text_view_tipo_vento_segnalazione).text.toString())
    }

    /**
     * A report with a video, first sent with no network, can be sent again; one closed before its
     * answer still reaches the callback.
     */
    @Test
    fun unaSegnalazioneConVideoNonInviataSiRiprovaEChiusaPrimaDellaRispostaNonFaCadereLApp() {
        apriNews()
        feed()
        var ricevute = 0
        val nuova = {
            mostra(Fragment_aggiungi_segnalazione("1", null, null, object : CallBackListenerAddSegnalazione {
                override fun onDataReceived(segnalazione: Segnalazione?) { ricevute++ }
            })).apply {
                // Each new form sets a height, a crowd and a smile, so it can be sent.
                for (id in listOf(R.id.switch_altezza_onda_testa, R.id.switch_affollamento_poco)) requireView().findViewById<Switch>(id).isChecked = true
                clic(requireView(), R.id.smile_3)
            }
        }
        var editor = nuova()
        val v = editor.requireView()
        clic(v, R.id.image_btn_camera)
        clic(dialogo().window!!.decorView, R.id.text_view_media_video)
        val video = File(main.cacheDir, "onde.mp4").apply { writeBytes(ByteArray(1024) { it.toByte() }) }
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        // no network: the form comes back and is sent again
        System.setProperty("lineapp.server", "http://127.0.0.1:9/")
        clic(v, R.id.button_aggiungi_segnalazione)
        aspetta("errore") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.request_error) }
        System.setProperty("lineapp.server", server.indirizzo)
        // The wait layout is hidden and the button enabled again after the error.
        assertEquals(View.GONE, v.findViewById<View>(R.id.layout_please_wait).visibility)
        assertTrue(v.findViewById<Button>(R.id.button_aggiungi_segnalazione).isEnabled)
        clic(v, R.id.button_aggiungi_segnalazione)
        aspetta("segnalazione salvata") { ricevute == 1 }
        // The resent report stores the full 1024-byte video.
        assertEquals(1024, server.archivio.leggiFile(testo(server.archivio.tutti("segnalazioni").last(), "video").substringAfterLast('/'))!!.size)
        // closed before the answer
        editor = nuova()
        editor.requireView().findViewById<View>(R.id.button_aggiungi_segnalazione).performClick()
        editor.dismiss()
        main.supportFragmentManager.executePendingTransactions()
        // The second report's callback still runs after its dialog was dismissed.
        aspetta("seconda segnalazione") { ricevute == 2 }
        idle()
    }

    /**
     * A forecast for the user's school is refused without a day, then saved with the chosen values
     * and shown in the feed.
     */
    @Test
    fun scrivoUnaPrevisionePerLaMiaScuola() {
        apriNews(GIULIA_UID)
        feed()
        var chiusa = false
        // A school built from JSON with id 101, as the editor receives it.
        val scuola = Gson().fromJson("{\"id\":\"101\",\"nome\":\"Scuola Surf Varazze\"}", Scuola::class.java)
        val editor = mostra(Fragment_aggiungi_previsione(scuola, object : CallBackListenerAdd {
            override fun onDataReceived(chiudi: Boolean) { chiusa = chiudi }
        }))
        val v = editor.requireView()
        clic(v, R.id.button_aggiungi_previsione)
        assertEquals(main.getString(R.string.forecast_choose_day), ShadowToast.getTextOfLatestToast())
        // The tregiorni, grande, forte and periodo10 switches are each stored as 3.
        for (id in listOf(R.id.switch_prev_giornoprevisione_tregiorni, R.id.switch_prev_altmareggiata_grande, R.id.switch_prev_vento_forte, R.id.switch_prev_periodo10))
            v.findViewById<Switch>(id).isChecked = true
        v.findViewById<EditText>(R.id.edit_text_previsione).setText("Mareggiata in arrivo")
        clic(v, R.id.button_aggiungi_previsione)
        // The callback reports true once the forecast is saved.
        aspetta("previsione salvata") { chiusa }
        val p = server.archivio.tutti("previsioni").last()
        assertEquals(listOf("101", "3", "3", "3", "3", "Mareggiata in arrivo"),
            listOf("id_scuola", "p_giorno", "p_mareggiata", "p_vento", "p_periodo", "testo").map { testo(p, it) })
        tira()
        aspetta("previsione nel feed") { elenco.firstOrNull()?.id_previsione == testo(p, "id_previsione") }
        assertEquals("Mareggiata in arrivo", riga { it.id_previsione == testo(p, "id_previsione") }
            .findViewById<TextView>(R.id.text_view_testo_previsione).text.toString())
    }

    /**
     * The notifications come from the server. Tapping one marks it read there and in the list,
     * then opens its content: a dialog for a communication, the post's comments for a comment.
     */
    @Test
    fun leNotificheVengonoDalServerUnTapLeSegnaLetteEApreIlContenuto() {
        // the communication's text comes without a style block
        server.archivio.trova("notifiche", "id_notifica", "801")!!.addProperty("testo_notifica", "<b>LineApp</b>: una comunicazione per te")
        // No tab is selected; the test waits on the notifications list directly.
        apriNews()
        val rv = main.findViewById<RecyclerView>(R.id.recycler_view_notifiche)
        aspetta("notifiche") { (rv.adapter?.itemCount ?: 0) > 0 }
        val notifiche = Fragment_news.datiNotifiche!!.dati
        // giulia's like and comment on my post, the follows of giulia and luca, the communication
        assertEquals(setOf(6, 7, 8, 28), notifiche.map { it.tipo_notifica }.toSet())
        // Five notifications of four types, so one type occurs twice.
        assertEquals(5, notifiche.size)
        val comunicazione = notifiche.indexOfFirst { it.tipo_notifica == 28 }
        rv.scrollToPosition(comunicazione); idle()
        // The bold tags are not shown in the row's text.
        assertEquals("LineApp: una comunicazione per te", rv.findViewHolderForAdapterPosition(comunicazione)!!.itemView
            .findViewById<TextView>(R.id.text_view_testo_notifica).text.toString())
        clic(rv.findViewHolderForAdapterPosition(comunicazione)!!.itemView, R.id.relative_layout_riga_notifica)
        // The communication opens as a dialog tagged comunicazione.
        val dialogo = main.supportFragmentManager.findFragmentByTag("comunicazione") as Fragment_notifica_comunicazione
        assertEquals("Nuova stagione", dialogo.requireView().findViewById<TextView>(R.id.text_view_titolo_fragmnet_comunicazione).text.toString())
        aspetta("letta sul server") { testo(server.archivio.trova("notifiche", "id_notifica", "801")!!, "flag_letto") == "1" }
        dialogo.dismiss(); idle()
        val commento = notifiche.indexOfFirst { it.tipo_notifica == 6 }
        rv.scrollToPosition(commento); idle()
        clic(rv.findViewHolderForAdapterPosition(commento)!!.itemView, R.id.relative_layout_riga_notifica)
        aspetta("commenti del post") { inPrimoPiano() is Fragment_commento_generico }
        // The tapped notification is marked read in the list the app holds, and then in the
        // archive.
        assertEquals("1", notifiche[commento].flag_letto)
        aspetta("letta sul server") { testo(server.archivio.trova("notifiche", "id_notifica", notifiche[commento].id_notifica)!!, "flag_letto") == "1" }
        assertEquals("Bella sessione stamattina a Levanto, onde pulite!",
            schermo().findViewById<TextView>(R.id.text_view_testo_post).text.toString())
    }
}
