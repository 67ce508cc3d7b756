/*
 * End-to-end Robolectric tests of the Attività section, driven through the real MainActivity
 * against the StubServer that Prova starts. The tests cover the showcase, the nearby-schools list
 * and map, a school's tabs, adding, editing and deleting a school, and the membership flows. Each
 * test seeds extra rows into the server archive and resets the app's static state in azzera. It
 * opens the screen as a user would, then polls with aspetta until the UI and the archive both show
 * the expected result. The private helpers find fragments by their containers, lay out
 * RecyclerView rows so they can be tapped, and mimic platform answers such as the image picker and
 * installed apps. Server-side effects are checked by reading the archive directly, through scuola,
 * membro and the piace/seguito extensions.
 */
package it.dalneren.lineapp

import android.app.Activity
import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import it.dalneren.lineapp.Fragments.*
import it.dalneren.lineapp.Model.FiltriRicercaScuole
import it.dalneren.lineapp.UtilityClass.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.Archivio.Companion.testo
import stubs.server.piace
import stubs.server.seguito
import java.io.File
import java.time.Duration
import java.util.Date
import java.util.TimeZone

/** Attività: showcase, schools list and search, a school's pages, adding/editing/deleting a school, members. */
@RunWith(RobolectricTestRunner::class)
class ScuoleTest : Prova() {

    /**
     * User id of the account that owns school 101: tests that sign in with it and id_scuola "101"
     * get the owner's edit, member and post controls.
     */
    companion object {
        const val GIULIA_UID = "12256e7670a534a6942836a612c1"
    }

    /**
     * Set by entra; every helper that searches views or fragments goes through this activity, so
     * entra must run before any of them.
     */
    lateinit var main: MainActivity

    @Before
    fun azzera() {
        // a showcase offer of Levanto and a report of Varazze, kept out of the shared seed (the News feed shows all)
        for ((nome, righe) in com.google.gson.JsonParser.parseString(File("src/test/resources/ScuoleTest.json").readText()).asJsonObject.entrySet())
            // Each top-level key of the JSON file names an archive table, and every object in its
            // array is appended to that table.
            righe.asJsonArray.forEach { server.archivio.tutti(nome).add(it.asJsonObject) }
        // These companion fields outlive a single test in the same process, so each one is reset
        // here. Otherwise cached results, filters or searches from an earlier test would shape
        // this test's lists.
        Fragment_attivita.datiScuole = null
        Fragment_attivita.datiVetrina = null
        Fragment_attivita.risultatiRicercaScuole = arrayListOf()
        // Empty search key and every filter flag "0", in lists of three, two and five flags, as
        // the filter code expects them.
        Fragment_attivita.filtri = FiltriRicercaScuole("", arrayListOf("0", "0", "0"), arrayListOf("0", "0"), arrayListOf("0", "0", "0", "0", "0"))
        Fragment_attivita.filtroVetrina = ""
        Fragment_attivita.ricercaVetrina = ""
        // Opens Attività on the showcase tab; tests that want the schools tab set "scuole" before
        // calling attivita.
        MainActivity.presetAttivita = "vetrina"
        MainActivity.mostraMappaAttivita = false
        // A school opens on its info tab unless a test sets "bacheca" first.
        MainActivity.presetScuola = "scuola"
        // near Genova: both seeded schools are within 1000 km
        MainActivity.location = "[44.4,8.9]"
    }

    /** Signs in (uid, and the school the user runs) and opens the main screen. */
    private fun entra(uid: String = MARCO_UID, idScuola: String = "") {
        // The preferences are written before the activity is built, so MainActivity sees this user
        // and school from its first setup. An empty idScuola means the user runs no school.
        AppPreferences.uid = uid
        AppPreferences.id_scuola = idScuola
        // apri also records the controller, so Prova.ferma destroys this activity after the test.
        main = apri(MainActivity::class.java).get()
    }

    /**
     * Signs in as Marco with no school, then selects the Attività item of the bottom navigation.
     * It returns the fragment once it has replaced whatever MainActivity showed first in
     * frame_layout_main.
     */
    private fun attivita(): Fragment_attivita {
        entra()
        main.findViewById<BottomNavigationView>(R.id.navigazione_main).selectedItemId = R.id.navigazione_attivita
        aspetta("Attività") { principale() is Fragment_attivita }
        return principale() as Fragment_attivita
    }

    /**
     * The top-level screen in MainActivity's main frame: Attività, a school's page, a comment
     * list, a user list and so on.
     */
    private fun principale(): Fragment? = main.supportFragmentManager.findFragmentById(R.id.frame_layout_main)
    /**
     * The inner page of Attività, the showcase or the schools list, held in its own container.
     */
    private fun contenuto(): Fragment? = main.supportFragmentManager.findFragmentById(R.id.fragment_container_attivita)
    /** The school's tab on screen: a tab of a screen left behind stays added, its view out of the window, until the new answer replaces it. */
    private fun tab(): Fragment? = main.supportFragmentManager.findFragmentById(R.id.fragment_container_dettaglio_scuola)
        ?.takeIf { it.view?.isAttachedToWindow == true }
    /**
     * Every dialog fragment the tests look for is shown under the tag "signature"; the cast yields
     * null when nothing is shown under it.
     */
    private fun dialogo(): DialogFragment? = main.supportFragmentManager.findFragmentByTag("signature") as DialogFragment?
    private fun <T : View> trova(id: Int): T = main.findViewById(id)
    /**
     * Searches only inside the fragment's own view, so an id that also exists on another screen
     * does not match there.
     */
    private fun <T : View> trova(f: Fragment, id: Int): T = f.requireView().findViewById(id)
    /**
     * The most recent plain Dialog, used for the small choice menus and the confirm/cancel
     * dialogs.
     */
    private fun ultimoDialogo(): Dialog = ShadowDialog.getLatestDialog()

    /** Lays the list out and returns the row at i. */
    private fun riga(rv: RecyclerView, i: Int): View {
        // Robolectric lays nothing out by itself. Measuring at 1080 by 8000 px gives the list room
        // to create holders for all the rows these tests use, so findViewHolderForAdapterPosition
        // does not return null. A row beyond that space would make the !! throw.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 8000)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Like aspetta, letting the clock run: Picasso hands its results over after a delay. */
    private fun aspettaImmagini(cosa: String, condizione: () -> Boolean) =
        aspetta(cosa) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condizione() }

    /**
     * Returns 0 before an adapter is set, so waits can poll a list that has not been filled yet.
     */
    private fun righe(rv: RecyclerView) = rv.adapter?.itemCount ?: 0

    /** One row holder bound to the items in turn, as scrolling recycles it; returns its view. */
    private fun riciclata(rv: RecyclerView, vararg posizioni: Int): View {
        // The adapter's raw type is cast to the generic one so that createViewHolder and
        // bindViewHolder accept a plain ViewHolder.
        @Suppress("UNCHECKED_CAST") val a = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // The holder is created for the view type of the first position only. Binding later
        // positions into it shows whether onBindViewHolder resets every view the earlier bind
        // changed.
        val h = a.createViewHolder(rv, a.getItemViewType(posizioni[0]))
        posizioni.forEach { a.bindViewHolder(h, it) }
        return h.itemView
    }

    /**
     * setText followed by the IME search action runs the field's editor-action listener, as the
     * keyboard's search key would.
     */
    private fun cerca(campo: EditText, testo: String) {
        campo.setText(testo)
        campo.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /**
     * Simulates a pull to refresh without a touch gesture.
     */
    private fun tira(swipe: SwipeRefreshLayout) {
        // The spinner is turned on as a real pull would turn it on, so the test can check that the
        // refresh code turns it off again. The refresh listener is then read by reflection from
        // the private mListener field and called directly.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * Reads the server's live row, so a test can check what a request stored or change a row
     * before the app reads it.
     */
    private fun scuola(id: String) = server.archivio.trova("scuole", "id", id)
    /**
     * Filters the membri table by school, then takes the first row for that user; null means no
     * membership or request is stored.
     */
    private fun membro(idScuola: String, idUtente: String) =
        server.archivio.filtra("membri", "id_scuola", idScuola).firstOrNull { testo(it, "id_utente") == idUtente }

    // -- the Attività page and the showcase

    @Test
    fun paginaAttivitaConVetrinaScuoleEScambioListaMappa() {
        // Marco runs no school, which is why the add-school button is expected to be visible at
        // the end.
        val attivita = attivita()
        val vetrina = trova<RecyclerView>(R.id.recycler_view_attivita_vetrina)
        // The two showcase posts of the seed: 302 from Varazze and 351 from Levanto.
        aspetta("vetrina") { righe(vetrina) == 2 }
        // The list/map switch belongs to the schools page and stays hidden on the showcase.
        assertEquals(View.GONE, trova<View>(R.id.switch_mappa_scuole).visibility)
        trova<TabLayout>(R.id.tab_attivita_fragment).getTabAt(1)!!.select()
        // Waits for both the inner fragment to change and its list to fill, since the schools
        // request answers asynchronously.
        aspetta("scuole") { contenuto() is Fragment_attivita_scuole && righe(trova(R.id.recycler_view_attivita_scuole)) == 2 }
        // Selecting the tab also records the choice in MainActivity's static preset.
        assertEquals("scuole", MainActivity.presetAttivita)
        // nearest first: Varazze, then Levanto
        assertEquals("Scuola Surf Varazze", riga(trova(R.id.recycler_view_attivita_scuole), 0).findViewById<TextView>(R.id.text_view_nome_scuola).text.toString().trim())
        // The switch toggles mostraMappa; the map view then becomes visible and the list goes.
        trova<ImageButton>(R.id.switch_mappa_scuole).performClick()
        aspetta("mappa") { (contenuto() as? Fragment_attivita_scuole)?.mostraMappa == true }
        assertEquals(View.VISIBLE, trova<View>(R.id.mappa_scuole).visibility)
        assertEquals(View.GONE, trova<View>(R.id.recycler_view_attivita_scuole).visibility)
        // the add-school button: offered to a user who runs no school
        assertEquals(View.VISIBLE, trova<View>(attivita, R.id.button_aggiungi_scuola).visibility)
    }

    @Test
    fun vetrinaCercaFiltraEAggiorna() {
        attivita()
        val vetrina = trova<RecyclerView>(R.id.recycler_view_attivita_vetrina)
        aspetta("vetrina") { righe(vetrina) == 2 }
        val campo = trova<EditText>(R.id.text_view_ricerca_vetrina)
        // Two characters are rejected locally with the enter_3_char toast; no search is run.
        cerca(campo, "co")
        assertEquals(main.getString(R.string.enter_3_char), ShadowToast.getTextOfLatestToast())
        cerca(campo, "corso")
        // Only post 351 matches "corso".
        aspetta("ricerca") { righe(vetrina) == 1 }
        assertEquals("corso", Fragment_attivita.ricercaVetrina)
        // cancelling the search clears the showcase's key (not the schools') and shows everything again
        Fragment_attivita.filtri.chiave_ricerca = "varazze"
        trova<TextView>(R.id.button_annulla_ricerca).performClick()
        aspetta("tutta la vetrina") { righe(vetrina) == 2 }
        assertEquals("", Fragment_attivita.ricercaVetrina)
        assertEquals("varazze", Fragment_attivita.filtri.chiave_ricerca)
        // category filter
        trova<ImageButton>(R.id.image_view_filtro_vetrina).performClick()
        // The filter icon opens a plain Dialog with one entry per category; the offer entry
        // filters the showcase.
        ultimoDialogo().findViewById<TextView>(R.id.text_view_offerta).performClick()
        // Only Levanto's offer, post 351, stays.
        aspetta("offerte") { righe(vetrina) == 1 && Fragment_attivita.datiVetrina!!.vetrina[0].id == "351" }
        // a new showcase post shows after a pull to refresh
        server.archivio.trova("post", "id", "301")!!.apply { addProperty("vetrina", "1"); addProperty("categoria_post", "offerta") }
        // Post 301 was changed in the archive after the showcase loaded, so it appears only once
        // the refresh asks the server again. The total goes from 1 to 2 because the offer filter
        // is still active and 301 is now an offer.
        tira(trova(R.id.swipe_attivita_vetrina))
        aspetta("aggiornata") { righe(vetrina) == 2 }
        // The refresh handler must switch off the spinner that tira switched on.
        assertFalse(trova<SwipeRefreshLayout>(R.id.swipe_attivita_vetrina).isRefreshing)
    }

    @Test
    fun vetrinaLikeCommentiMediaLikeEScuola() {
        // Levanto's offer (row 1) comes with two pictures, from a school with no logo
        server.archivio.trova("post", "id", "351")!!.getAsJsonArray("immagine").add("{server}/file/avatar_sara.png")
        // An empty logo exercises how a row is drawn for a school without a logo.
        scuola("102")!!.addProperty("logo_scuola", "")
        attivita()
        val vetrina = trova<RecyclerView>(R.id.recycler_view_attivita_vetrina)
        aspetta("vetrina") { righe(vetrina) == 2 }
        // a row holder recycled from the text post to the offer shows the count of its pictures
        assertEquals(View.VISIBLE, riciclata(vetrina, 0, 1).findViewById<View>(R.id.text_view_numero_immagini_riga_bacheca).visibility)
        // A lambda, because the row view is looked up again after each rebind instead of being
        // kept.
        val like = { riga(vetrina, 0).findViewById<View>(R.id.image_view_like_bacheca_spot) }
        like().performClick()
        // The like is checked in the server archive, not only in the UI.
        aspetta("like") { server.archivio.piace(MARCO_UID, "post", "302") }
        // The counter is read from a freshly laid-out row, so it reflects the list's stored state
        // and not a value set only on the clicked view.
        aspetta("contatore") { riga(vetrina, 0).findViewById<TextView>(R.id.text_view_numero_like_bacheca_spot).text == "1" }
        // the row keeps the new state, so the second tap takes the like away
        like().performClick()
        // A second tap on the same row removes the like. This only works if the first tap updated
        // the item behind the row.
        aspetta("like tolto") { !server.archivio.piace(MARCO_UID, "post", "302") }
        // Tapping the body of the row opens the post's comments as a new main screen.
        riga(vetrina, 0).findViewById<View>(R.id.constraint_layout_riga_bacheca).performClick()
        aspetta("commenti") { principale() is Fragment_commento_generico }
        // Popping the back stack returns to Attività. The list is rebuilt, so it is found again by
        // id instead of reusing the old reference.
        main.supportFragmentManager.popBackStack()
        aspetta("vetrina di nuovo") { principale() is Fragment_attivita && righe(trova(R.id.recycler_view_attivita_vetrina)) == 2 }
        // The like counter opens the list of users who liked post 302.
        riga(trova(R.id.recycler_view_attivita_vetrina), 0).findViewById<View>(R.id.text_view_numero_like_bacheca_spot).performClick()
        aspetta("chi ha messo like") { (principale() as? Fragment_lista_utenti)?.id == "302" }
        main.supportFragmentManager.popBackStack()
        aspetta("vetrina di nuovo") { principale() is Fragment_attivita && righe(trova(R.id.recycler_view_attivita_vetrina)) == 2 }
        // Row 1, the offer with pictures, opens the media gallery dialog.
        riga(trova(R.id.recycler_view_attivita_vetrina), 1).findViewById<View>(R.id.relative_layout_immagine_riga_bacheca).performClick()
        aspetta("media") { dialogo() is Fragment_dettaglio_spot_mostra_immagine_gallery }
        dialogo()!!.dismiss()
        // The school name on a showcase post opens the detail page of the publishing school, 101.
        riga(trova(R.id.recycler_view_attivita_vetrina), 0).findViewById<View>(R.id.text_view_scuola_vetrina_post).performClick()
        aspetta("scuola che pubblica") { (principale() as? fragment_dettaglio_scuola)?.id == "101" }
    }

    @Test
    fun vetrinaChiedeIlFusoOrarioInVigore() {
        // one of the two zones is in daylight saving time on any day of the year
        val zona = listOf("Europe/Rome", "Australia/Sydney").map { TimeZone.getTimeZone(it) }.first { it.inDaylightTime(Date()) }
        // The getvetrina route is replaced so it captures the fuso_orario the app sends and
        // answers with an empty showcase.
        var fuso = ""
        server.rotta("getvetrina") { r -> fuso = r.testo("fuso_orario"); """{"esito":"1","vetrina":[]}""" }
        // The JVM default zone is restored in finally, so that a failure here cannot change the
        // time zone seen by later tests.
        val prima = TimeZone.getDefault()
        TimeZone.setDefault(zona)
        try { attivita(); aspetta("vetrina chiesta") { fuso != "" } } finally { TimeZone.setDefault(prima) }
        // The expected value is the zone's standard offset in whole hours plus one for daylight
        // time. Europe/Rome, for example, has a raw offset of 3600000 ms, giving 1 + 1 = "2".
        assertEquals((zona.rawOffset / 3600000 + 1).toString(), fuso)
    }

    @Test
    fun risposteNonValideDelServerNonFannoCadereLApp() {
        // a like answered with an empty body, then with an error page: the row stays as it was
        val risposte = java.util.Collections.synchronizedList(mutableListOf("", "<html>errore</html>"))
        // Each like request consumes the next queued body. The list is synchronized because the
        // stub server answers on its own thread.
        server.rotta("setlikepostbacheca") { risposte.removeAt(0) }
        attivita()
        val vetrina = trova<RecyclerView>(R.id.recycler_view_attivita_vetrina)
        aspetta("vetrina") { righe(vetrina) == 2 }
        // Two taps: after the first, one body is left (restano 1); after the second, none is left.
        for (restano in 1 downTo 0) {
            riga(vetrina, 0).findViewById<View>(R.id.image_view_like_bacheca_spot).performClick()
            aspetta("risposta") { risposte.size == restano }
            // Gives the HTTP callback thread time to parse the bad body. An exception thrown there
            // is collected by Prova's default handler and fails the test in ferma.
            Thread.sleep(300)
        }
        // Neither bad answer may change the row's like count.
        assertEquals("0", riga(vetrina, 0).findViewById<TextView>(R.id.text_view_numero_like_bacheca_spot).text.toString())
        // a school's page answered with an error page: the request error is shown
        server.rotta("queryscuole") { "<html>errore</html>" }
        // Apri is the app's own entry point for opening a school, used here directly instead of
        // going through a row.
        it.dalneren.lineapp.UtilityClass.Apri(main).scuola("101")
        aspetta("errore") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.request_error) }
    }

    // -- the schools list

    @Test
    fun scuoleVicineCercaFiltriESegui() {
        // With this preset, Attività opens straight on the schools tab.
        MainActivity.presetAttivita = "scuole"
        attivita()
        val elenco = trova<RecyclerView>(R.id.recycler_view_attivita_scuole)
        aspetta("scuole") { righe(elenco) == 2 }
        // follow Levanto from its row: stored
        riga(elenco, 1).findViewById<View>(R.id.button_segui_scuola).performClick()
        // Row 1 is Levanto: rows are ordered nearest first from the position set in azzera, so
        // Varazze is row 0.
        aspetta("seguita") { server.archivio.seguito(MARCO_UID, "scuola", "102") }
        // search
        val campo = trova<EditText>(R.id.ricerca)
        // Two letters fail the three-character check, as on the showcase.
        cerca(campo, "le")
        assertEquals(main.getString(R.string.enter_3_char), ShadowToast.getTextOfLatestToast())
        cerca(campo, "levanto")
        // Results are grouped by region, so one match yields a single section row. That row holds
        // an inner list with the school.
        aspetta("trovata") { Fragment_attivita.risultatiRicercaScuole.size == 1 && righe(elenco) == 1 }
        val sezione = riga(elenco, 0)
        assertEquals("Liguria", sezione.findViewById<TextView>(R.id.text_edit_header).text.toString())
        val interno = sezione.findViewById<RecyclerView>(R.id.recycler_view_item_lista_risultati_ricerca)
        assertEquals("Levanto Surf Academy", riga(interno, 0).findViewById<TextView>(R.id.text_view_nome_scuola).text.toString().trim())
        trova<TextView>(R.id.button_annulla_ricerca).performClick()
        // Cancelling reloads the nearby schools, which repopulates datiScuole.
        aspetta("di nuovo vicine") { Fragment_attivita.datiScuole != null && righe(elenco) == 2 }
        // filters: windsurf leaves only Varazze; "disabilita filtri" brings both back
        trova<ImageButton>(R.id.image_view_filtro_scuole).performClick()
        // The filter icon on the schools page opens a dialog fragment, unlike the showcase
        // filter's plain Dialog.
        aspetta("filtri") { dialogo() is Fragment_filtri_scuole }
        val filtriView = dialogo()!!.requireView()
        filtriView.findViewById<Switch>(R.id.switch_filtrascuola_windsurf).isChecked = true
        filtriView.findViewById<Button>(R.id.button_applica_filtri_ricerca_scuola).performClick()
        // With windsurf required, only Varazze (101) stays.
        aspetta("filtrate") { righe(elenco) == 1 && Fragment_attivita.datiScuole!!.dati[0].id == "101" }
        trova<ImageButton>(R.id.image_view_filtro_scuole).performClick()
        // The dialog is shown again as a new fragment, so the test waits until it is added and has
        // a view before reading it.
        aspetta("filtri") { dialogo()?.isAdded == true && dialogo()!!.view != null }
        // "Disable filters" clears the criteria and reloads the unfiltered list.
        dialogo()!!.requireView().findViewById<TextView>(R.id.textview_disabilita_filtri).performClick()
        aspetta("senza filtri") { righe(elenco) == 2 }
        // a row opens its school
        riga(elenco, 0).findViewById<View>(R.id.layout_riga_scuola).performClick()
        // The first row opens the detail page of school 101.
        aspetta("scuola") { (principale() as? fragment_dettaglio_scuola)?.id == "101" }
    }

    @Test
    fun mappaDelleScuoleGruppoSegnapostiEFinestraCheApreLaScuola() {
        // three more schools down the coast from Varazze: five in all make a group at zoom 5
        for (i in 1..3) server.archivio.aggiungi("scuole", scuola("101")!!.deepCopy().apply {
            // The copies of Varazze get ids 191 to 193 and latitudes about 44.26, 44.16 and 44.06,
            // each 0.1 further south.
            addProperty("id", "19$i"); addProperty("nome", "Scuola $i"); addProperty("latitudine", (44.36 - i * 0.1).toString()) })
        // Five schools in all: the two seeded ones and the three copies.
        MainActivity.presetAttivita = "scuole"
        attivita()
        aspetta("scuole") { righe(trova(R.id.recycler_view_attivita_scuole)) == 5 }
        trova<ImageButton>(R.id.switch_mappa_scuole).performClick()
        // The fragment must have both the map mode on and a view before the map callback can be
        // delivered.
        aspetta("mappa") { (contenuto() as? Fragment_attivita_scuole)?.let { it.mostraMappa && it.view != null } == true }
        // The fragment's onMapReady receives MappaFinta's map directly. The assertions then read
        // the camera, markers and taps that the fragment set on it.
        val finta = MappaFinta()
        (contenuto() as Fragment_attivita_scuole).onMapReady(finta.mappa)
        // The camera starts at MainActivity.location, [44.4,8.9], at zoom 5.
        assertEquals(LatLng(44.4, 8.9), finta.camera.target)
        assertEquals(5f, finta.camera.zoom)
        // The marker icons come from Picasso, so the clock has to run. At zoom 5 all five schools
        // fall into one visible group.
        aspettaImmagini("un gruppo") { finta.visibili().size == 1 }
        // A group's icon is built with fromBitmap, not as a coloured default pin.
        assertEquals("fromBitmap", finta.visibili()[0].icona!!.metodo)
        // A tap on the group returns true.
        assertTrue(finta.tocca(finta.visibili()[0]))
        // closer, each school has its azure pin; Levanto's window opens its page
        finta.sposta(LatLng(44.2, 9.1), 9f)
        // Moved closer at zoom 9, the group splits into five single markers.
        aspettaImmagini("segnaposti") { finta.visibili().size == 5 }
        // Every single marker uses the default marker tinted azure, with HUE_AZURE as its only
        // distinct argument.
        assertEquals(listOf(BitmapDescriptorFactory.HUE_AZURE), finta.visibili().map { it.icona!!.argomenti[0] }.distinct())
        val levanto = finta.visibili().first { it.posizione == LatLng(44.17, 9.612) }
        // A tap on a single school's pin returns false.
        assertFalse(finta.tocca(levanto))
        // The info window shows the school's name, and tapping it opens that school's page.
        assertEquals("Levanto Surf Academy", finta.finestra(levanto)!!.findViewById<TextView>(R.id.tx_infoWindowTitle).text)
        finta.toccaFinestra(levanto)
        aspetta("scuola") { (principale() as? fragment_dettaglio_scuola)?.id == "102" }
    }

    // -- a school's pages

    /** Opens a school as the app does (Apri.scuola) and waits for its info tab. */
    private fun apriScuola(id: String): fragment_dettaglio_scuola {
        // Goes through the same call the app uses, so the detail page requests the school from the
        // server.
        it.dalneren.lineapp.UtilityClass.Apri(main).scuola(id)
        // The info tab is the default one here because azzera set presetScuola to "scuola".
        aspetta("scuola $id") { (tab() as? Fragment_dettaglio_scuola_scuola)?.view != null }
        return principale() as fragment_dettaglio_scuola
    }

    /** An app on the device that handles the intent (the dialer, the maps app). */
    private fun gestisce(azione: String, dato: String, pacchetto: String? = null) {
        // The intent is rebuilt with the same action, data and package the app is expected to use.
        // The resolve info only matches when all three agree.
        val intent = Intent(azione, Uri.parse(dato)).setPackage(pacchetto)
        shadowOf(main.packageManager).addResolveInfoForIntent(intent, android.content.pm.ResolveInfo().apply {
            // A made-up package stands in when no package is given; the activity name is
            // arbitrary.
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = pacchetto ?: "app.esterna"; name = "Esterna" }
        })
    }

    @Test
    fun schedaScuolaContattiMappaGalleriaSeguiEFollower() {
        entra()
        apriScuola("101")
        // tab() returns only an attached tab, so this is the info tab of the page just opened.
        val info = tab()!!
        // startsWith is used because the name view may hold more text after the name.
        assertTrue(trova<TextView>(info, R.id.text_view_dettaglio_scuola_nome).text.startsWith("Scuola Surf Varazze"))
        assertEquals("info@surfvarazze.test", trova<TextView>(info, R.id.text_view_dettaglio_scuola_email).text.toString())
        // Varazze's kitesurf flag is 0 and its SUP yoga flag is 1, so one label is hidden and the
        // other shown.
        assertEquals(View.GONE, trova<View>(info, R.id.text_view_dettaglio_scuola_kitesurf).visibility)
        assertEquals(View.VISIBLE, trova<View>(info, R.id.text_view_sup_yoga).visibility)
        assertEquals("Varazze - Il Muretto", trova<TextView>(info, R.id.text_view_dettaglio_scuola_nome_home_spot).text.toString())
        // the phone opens the dialer; the enlarged map offers directions
        gestisce(Intent.ACTION_DIAL, "tel:019 123456")
        // The phone is registered as dialable just above, so the click starts ACTION_DIAL.
        trova<View>(info, R.id.text_view_dettaglio_scuola_telefono1).performClick()
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).nextStartedActivity.action)
        // Tapping the map's overlay enlarges it and shows the directions button.
        trova<View>(info, R.id.view_sfumatura_scuola).performClick()
        val indicazioni = trova<Button>(info, R.id.text_view_indicazioni_stradali_scuola)
        assertEquals(View.VISIBLE, indicazioni.visibility)
        // Directions are a navigation URI with the school's coordinates, addressed to the Google
        // Maps package.
        gestisce(Intent.ACTION_VIEW, "google.navigation:q=44.359,8.579", "com.google.android.apps.maps")
        indicazioni.performClick()
        assertEquals("google.navigation:q=44.359,8.579", shadowOf(main).nextStartedActivity.dataString)
        // gallery of the school's media
        aspetta("galleria") { righe(trova(info, R.id.recycler_view_gallery_scuola)) == 1 }
        // Marco follows the school: the tab shows it, a tap stops following (stored)
        val segui = trova<Button>(info, R.id.button_dettaglio_scuola_segui)
        // Marco follows Varazze in the seed.
        assertEquals("Following", segui.text.toString())
        segui.performClick()
        // The tap removes the follow on the server and flips the label once the answer comes back.
        aspetta("non più seguita") { segui.text == "Follow" }
        assertFalse(server.archivio.seguito(MARCO_UID, "scuola", "101"))
        // The count drops to zero, so Marco was the school's only follower.
        assertEquals("0 followers", trova<TextView>(info, R.id.text_view_dettaglio_scuola_numero_followers).text.toString())
        trova<View>(info, R.id.text_view_dettaglio_scuola_numero_followers).performClick()
        // The follower list is opened with tipo 3 and the school's id.
        aspetta("follower") { (principale() as? Fragment_lista_utenti)?.let { it.tipo == 3 && it.id == "101" } == true }
        main.supportFragmentManager.popBackStack()
        // Back on the page, the tab is looked up again because the earlier view may have been
        // replaced.
        aspetta("scheda") { principale() is fragment_dettaglio_scuola && tab()?.view != null }
        trova<View>(tab()!!, R.id.text_view_dettaglio_scuola_sito_web).performClick()
        // The website row opens Fragment_profilo_info.
        aspetta("sito") { principale() is Fragment_profilo_info }
    }

    @Test
    fun lasciataLaScuolaPrimaDellaRispostaLAppNonCade() {
        entra()
        // Requests school 101 and then leaves it before the answer arrives.
        it.dalneren.lineapp.UtilityClass.Apri(main).scuola("101")
        // Applies the transaction now, so the page exists and has sent its request before back is
        // pressed.
        main.supportFragmentManager.executePendingTransactions()
        main.onBackPressedDispatcher.onBackPressed()
        // azioniRicevute lists the actions the server has received; the request must really have
        // gone out.
        aspetta("scuola chiesta") { "queryscuole" in server.azioniRicevute }
        // Lets the answer arrive and its callback run after the page is gone. A crash there would
        // be reported by Prova.ferma.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // Back left the page for good; the late answer did not bring it back.
        assertFalse(principale() is fragment_dettaglio_scuola)
    }

    @Test
    fun meteoDellaScuolaCommentiELikeDiUnReport() {
        entra()
        apriScuola("101")
        // Tab 1 is the reports and forecasts tab.
        trova<TabLayout>(R.id.tab_dettgalio_scuola_fragment).getTabAt(1)!!.select()
        // The tab is found through tab(), which skips a tab left over from an earlier page until
        // this page's own tab is attached.
        aspetta("meteo") { (tab() as? Fragment_dettaglio_scuola_meteo)?.view?.findViewById<RecyclerView>(R.id.recycler_view_scuola_segnalazioni)?.let { righe(it) == 2 } == true }
        val elenco = trova<RecyclerView>(tab()!!, R.id.recycler_view_scuola_segnalazioni)
        // row 0 is the report 451, row 1 the forecast 501: a report's likers are asked by its own id
        riga(elenco, 0).findViewById<View>(R.id.text_view_numero_like_segnalazione).performClick()
        // Row 0 is report 451, so its likers are listed under id 451.
        aspetta("like del report") { (principale() as? Fragment_lista_utenti)?.id == "451" }
        main.supportFragmentManager.popBackStack()
        aspetta("meteo") { (tab() as? Fragment_dettaglio_scuola_meteo)?.view?.findViewById<RecyclerView>(R.id.recycler_view_scuola_segnalazioni)?.let { righe(it) == 2 } == true }
        // Row 1 is forecast 501; tapping it opens its comments, and the seed gives it one comment.
        riga(trova(tab()!!, R.id.recycler_view_scuola_segnalazioni), 1).findViewById<View>(R.id.relative_layout_riga_previsione).performClick()
        aspetta("commenti della previsione") { (principale() as? Fragment_commento_previsione)?.commenti?.commenti?.size == 1 }
    }

    @Test
    fun bachecaDellaScuolaCommentiELike() {
        entra()
        // Opens the school straight on its board tab.
        MainActivity.presetScuola = "bacheca"
        it.dalneren.lineapp.UtilityClass.Apri(main).scuola("101")
        // The board holds post 302, the only post of school 101.
        aspetta("bacheca") { (tab() as? Fragment_dettaglio_scuola_bacheca)?.view?.findViewById<RecyclerView>(R.id.recycler_view_bacheca_scuola)?.let { righe(it) == 1 } == true }
        val bacheca = tab() as Fragment_dettaglio_scuola_bacheca
        // The board's own follow button reflects that Marco follows the school.
        assertEquals("Following", trova<Button>(bacheca, R.id.button_follow_bacheca_scuola).text.toString())
        val elenco = trova<RecyclerView>(bacheca, R.id.recycler_view_bacheca_scuola)
        riga(elenco, 0).findViewById<View>(R.id.text_view_numero_like_bacheca_spot).performClick()
        // The like counter of post 302 opens its likers.
        aspetta("like del post") { (principale() as? Fragment_lista_utenti)?.id == "302" }
        main.supportFragmentManager.popBackStack()
        aspetta("bacheca") { (tab() as? Fragment_dettaglio_scuola_bacheca)?.view?.findViewById<RecyclerView>(R.id.recycler_view_bacheca_scuola)?.let { righe(it) == 1 } == true }
        // The row body opens the post's comments, as in the showcase.
        riga(trova(tab()!!, R.id.recycler_view_bacheca_scuola), 0).findViewById<View>(R.id.constraint_layout_riga_bacheca).performClick()
        aspetta("commenti del post") { principale() is Fragment_commento_generico }
    }

    // -- adding, editing and deleting a school

    /** Picks the logo from the gallery as the platform would answer the picker. */
    private fun scegliLogo(form: Fragment_aggiungi_scuola) {
        // The avatar opens a source menu; the library entry starts the gallery picker for a
        // result.
        trova<View>(form, R.id.image_view_scelta_scuola_avatar).performClick()
        ultimoDialogo().findViewById<TextView>(R.id.text_view_path_libreria).performClick()
        val scelta = shadowOf(main).nextStartedActivityForResult
        // The app must ask with ACTION_PICK; the intent is kept so the result can be sent back to
        // the same request.
        assertEquals(Intent.ACTION_PICK, scelta.intent.action)
        // the picked picture, as the media store holds it
        val foto = main.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            // Inserting into the shadow media store yields a content Uri the app can open.
            put(MediaStore.Images.Media.DISPLAY_NAME, "logo.png"); put(MediaStore.Images.Media.MIME_TYPE, "image/png") })!!
        // The Uri is backed by a real PNG from the stub server's files, so the app reads real
        // image bytes.
        shadowOf(main.contentResolver).registerInputStream(foto, File("stubs/server/dati/file/avatar_sara.png").inputStream())
        // The result is delivered as the picker would deliver it, with the chosen Uri as data.
        shadowOf(main).receiveResult(scelta.intent, Activity.RESULT_OK, Intent().setData(foto))
    }

    @Test
    fun aggiungiUnaScuolaControllaICampiSalvaEApre() {
        attivita()
        trova<ImageButton>(R.id.button_aggiungi_scuola).performClick()
        // The + button opens a menu; its add-school entry shows the form as a dialog fragment.
        ultimoDialogo().findViewById<TextView>(R.id.text_view_add_scuola).performClick()
        aspetta("modulo") { (dialogo() as? Fragment_aggiungi_scuola)?.view != null }
        val form = dialogo() as Fragment_aggiungi_scuola
        val salva = trova<Button>(form, R.id.button_aggiungi_scuola)
        // Saving the empty form shows a toast equal to the name field's hint.
        salva.performClick()
        assertEquals(trova<EditText>(form, R.id.edit_text_nome_scuola).hint.toString(), ShadowToast.getTextOfLatestToast())
        trova<EditText>(form, R.id.edit_text_nome_scuola).setText("Onda Blu")
        trova<EditText>(form, R.id.edit_text_indirizzo_scuola).setText("Via del Mare 1")
        trova<EditText>(form, R.id.edit_text_cap_scuola).setText("16100")
        trova<EditText>(form, R.id.edit_text_email_scuola).setText("ciao@ondablu.test")
        // With the text fields filled, the form still refuses to save without a logo.
        salva.performClick()
        assertEquals(main.getString(R.string.set_school_avatar), ShadowToast.getTextOfLatestToast())
        // Turns on windsurf, yoga and accepting new members; the stored flags below must show
        // exactly these three.
        for (id in listOf(R.id.switch_scuola_windsurf, R.id.switch_addscuola_yoga, R.id.switch_nuovi_membri))
            trova<Switch>(form, id).isChecked = true
        scegliLogo(form)
        // stream fills with the logo's bytes once the image has been loaded and compressed. Saving
        // before that would send no logo.
        aspettaImmagini("logo") { form.stream.size() > 0 }
        salva.performClick()
        // After saving, the new school's page opens with its info tab attached.
        aspetta("scuola aperta") { principale() is fragment_dettaglio_scuola && tab()?.view != null }
        val nuova = server.archivio.trova("scuole", "nome_scuola", "Onda Blu")!!
        // The new school becomes the one the user runs.
        assertEquals(testo(nuova, "id"), AppPreferences.id_scuola)
        // stored in the order every reader reads: surf, windsurf, kitesurf / sup, yoga, supyoga, ...
        assertEquals(listOf("0", "1", "0"), testo(nuova, "tipologia").split(",").map { it.trim() })
        // Only yoga, position 1 of the activities, is on.
        assertEquals(listOf("0", "1", "0", "0", "0"), testo(nuova, "attivita").split(",").map { it.trim() })
        assertEquals("1", testo(nuova, "flag_accetta_membri"))
        // The logo URL's file name, the part after "/file/", must name a non-empty file on the
        // server.
        assertTrue(server.archivio.leggiFile(testo(nuova, "logo").substringAfterLast("/file/"))!!.isNotEmpty())
        // As owner of the new school, the user now sees the edit button.
        assertEquals(View.VISIBLE, trova<View>(R.id.button_modifica_scuola).visibility)
    }

    @Test
    fun ilTitolareModificaCambiaLogoEdEliminaLaScuola() {
        // Signs in as the owner of 101.
        entra(GIULIA_UID, "101")
        apriScuola("101")
        trova<ImageButton>(R.id.button_modifica_scuola).performClick()
        aspetta("modulo") { (dialogo() as? Fragment_aggiungi_scuola)?.view != null }
        var form = dialogo() as Fragment_aggiungi_scuola
        // prefilled from the school
        assertTrue(trova<Switch>(form, R.id.switch_scuola_windsurf).isChecked)
        // Kitesurf is off and windsurf on in the seed; kitesurf is turned on below.
        assertFalse(trova<Switch>(form, R.id.switch_scuola_kitesurf).isChecked)
        assertTrue(trova<Switch>(form, R.id.switch_addscuola_supyoga).isChecked)
        assertFalse(trova<Switch>(form, R.id.switch_addscuola_yoga).isChecked)
        trova<EditText>(form, R.id.edit_text_nome_scuola).setText("Varazze Surf School")
        trova<Switch>(form, R.id.switch_scuola_kitesurf).isChecked = true
        trova<Button>(form, R.id.button_aggiungi_scuola).performClick()
        // Saving closes the dialog and refreshes the page.
        aspetta("salvata") { dialogo() == null && tab()?.view != null }
        assertEquals("Varazze Surf School", testo(scuola("101")!!, "nome"))
        // Surf and windsurf were already on, so adding kitesurf makes all three "1".
        assertEquals(listOf("1", "1", "1"), testo(scuola("101")!!, "tipologia").split(",").map { it.trim() })
        // The activities stay as prefilled: SUP (0) and SUP yoga (2).
        assertEquals(listOf("1", "0", "1", "0", "0"), testo(scuola("101")!!, "attivita").split(",").map { it.trim() })
        // The page shows the new name once it has read the school again.
        aspetta("nome nuovo") { trova<TextView>(tab()!!, R.id.text_view_dettaglio_scuola_nome).text.startsWith("Varazze Surf School") }
        // a new logo is uploaded at once
        trova<ImageButton>(R.id.button_modifica_scuola).performClick()
        aspetta("modulo") { (dialogo() as? Fragment_aggiungi_scuola)?.view != null }
        form = dialogo() as Fragment_aggiungi_scuola
        // The current logo is kept, so the test can tell when the upload has replaced it.
        val vecchio = testo(scuola("101")!!, "logo")
        scegliLogo(form)
        // The logo changes on the server as soon as it is picked, without pressing save.
        aspettaImmagini("logo caricato") { testo(scuola("101")!!, "logo") != vecchio }
        // The wait overlay must be gone before the delete button is used.
        aspetta("fine attesa") { trova<View>(form, R.id.layout_please_wait).visibility == View.GONE }
        // delete: cancelling leaves the school and hides the wait; confirming deletes it
        trova<Button>(form, R.id.button_cancella_scuola).performClick()
        // Pressing delete shows the wait overlay first, before the confirmation.
        assertEquals(View.VISIBLE, trova<View>(form, R.id.layout_please_wait).visibility)
        ultimoDialogo().findViewById<Button>(R.id.button_cancel_dialog).performClick()
        // Cancelling hides the overlay and sends no delete request, so school 101 is still there.
        assertEquals(View.GONE, trova<View>(form, R.id.layout_please_wait).visibility)
        assertNotNull(scuola("101"))
        trova<Button>(form, R.id.button_cancella_scuola).performClick()
        ultimoDialogo().findViewById<Button>(R.id.button_confirm_dialog).performClick()
        // After confirmation the school is gone from the server and the form closes.
        aspetta("eliminata") { scuola("101") == null && dialogo() == null }
        // The owner no longer runs a school.
        assertEquals("", AppPreferences.id_scuola)
        // The school's page is closed as well.
        aspetta("scheda chiusa") { principale() !is fragment_dettaglio_scuola }
    }

    // -- members

    /** The members screen of a school, from the row of its info tab. */
    private fun membri(id: String): Fragment_dettaglio_scuola_membri {
        // Opens the school, then its members row; the members screen replaces the page in the main
        // frame.
        apriScuola(id)
        trova<View>(tab()!!, R.id.layout_dettaglio_scuola_membri).performClick()
        aspetta("membri") { principale() is Fragment_dettaglio_scuola_membri }
        return principale() as Fragment_dettaglio_scuola_membri
    }

    @Test
    fun unUtenteVedeIMembriApreUnProfiloEChiedeDiAssociarsi() {
        entra()
        // School 102 has a single member in the seed.
        var schermo = membri("102")
        val elenco = trova<RecyclerView>(schermo, R.id.recycler_view_dettaglio_scuola_membri)
        assertEquals(1, righe(elenco))
        riga(elenco, 0).findViewById<View>(R.id.text_view_membro_scuola_nome).performClick()
        // The member's name opens their profile, identified by the member's uid.
        aspetta("profilo") { (principale() as? Fragment_profilo_dettaglio)?.uid == "25257e2e3b0633f98c6ef8e0fda3" }
        main.supportFragmentManager.popBackStack()
        aspetta("membri") { (principale() as? Fragment_dettaglio_scuola_membri)?.view != null }
        // The screen is looked up again after the back stack pop.
        schermo = principale() as Fragment_dettaglio_scuola_membri
        // The join entry asks for confirmation before sending the request.
        trova<View>(schermo, R.id.text_view_scuola_accetta_membri).performClick()
        ultimoDialogo().findViewById<Button>(R.id.button_confirm_dialog).performClick()
        aspetta("richiesta") { membro("102", "1")?.let { testo(it, "flag_richiesta") == "1" } == true }
        // The pending request is also listed, making two rows.
        aspetta("in elenco") { righe(trova(schermo, R.id.recycler_view_dettaglio_scuola_membri)) == 2 }
        assertEquals(main.getString(R.string.request_sent), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun senzaNuoviMembriNonSiPuoChiedere() {
        // A numeric 0, not the string "0"; the join entry must still be hidden.
        scuola("102")!!.addProperty("flag_accetta_membri", 0)
        entra()
        assertEquals(View.GONE, trova<View>(membri("102"), R.id.text_view_scuola_accetta_membri).visibility)
    }

    @Test
    fun ilTitolareAccettaRifiutaCambiaRimuoveEAggiungeMembri() {
        // A pending request from user 3 (Luca) to school 101.
        server.archivio.aggiungi("membri", com.google.gson.JsonParser.parseString(
            """{"id_scuola":"101","id_utente":"3","flag_owner":"0","flag_admin":"0","flag_post":"0","flag_richiesta":"1","ruolo":"0"}""").asJsonObject)
        entra(GIULIA_UID, "101")
        val schermo = membri("101")
        val elenco = { trova<RecyclerView>(schermo, R.id.recycler_view_dettaglio_scuola_membri) }
        // Finds a row by the start of its name, since list positions change as members are
        // accepted or removed.
        val riga = { nome: String -> (0 until righe(elenco())).map { riga(elenco(), it) }.first { it.findViewById<TextView>(R.id.text_view_membro_scuola_nome).text.startsWith(nome) } }
        // Two existing rows, Marco and Luca's request, plus two more from the seed, Giulia's and
        // Sara's.
        assertEquals(4, righe(elenco()))
        // a row holder recycled between a member and a request shows the buttons of each
        val membri = (elenco().adapter as it.dalneren.lineapp.Adapter.MembriAdapter).membri
        // Positions of the first request and the first full member in the adapter's list.
        val (richiesta, membro) = listOf(membri.indexOfFirst { it.flag_richiesta == "1" }, membri.indexOfFirst { it.flag_richiesta != "1" })
        // A holder bound to a member and then to a request must show the request's confirm button.
        assertEquals(View.VISIBLE, riciclata(elenco(), membro, richiesta).findViewById<View>(R.id.image_button_conferma_membro_scuola).visibility)
        // The reverse order must show the member's remove button.
        assertEquals(View.VISIBLE, riciclata(elenco(), richiesta, membro).findViewById<View>(R.id.image_button_del_membro_scuola).visibility)
        // accept Sara's request as staff
        riga("Sara").findViewById<View>(R.id.image_button_conferma_membro_scuola).performClick()
        aspetta("ruolo") { (dialogo() as? Fragment_aggiungi_membro_scuola)?.view != null }
        // The staff role is stored as ruolo "4".
        trova<RadioButton>(dialogo()!!, R.id.radio_ruolo_staff).isChecked = true
        trova<Button>(dialogo()!!, R.id.button_salva_membro).performClick()
        // Accepting clears flag_richiesta and stores the chosen role.
        aspetta("accettata") { membro("101", "4")?.let { testo(it, "flag_richiesta") == "0" && testo(it, "ruolo") == "4" } == true }
        aspetta("chiuso") { dialogo() == null }
        // reject Luca's: the request is removed (once the list shows Sara accepted)
        aspetta("elenco") { righe(elenco()) == 4 && riga("Sara").findViewById<View>(R.id.image_button_conferma_membro_scuola).visibility == View.GONE }
        // The test waits first for the list to show Sara accepted, so that the Luca row found here
        // belongs to the refreshed list.
        riga("Luca").findViewById<View>(R.id.image_button_non_conferma_membro_scuola).performClick()
        ultimoDialogo().findViewById<Button>(R.id.button_confirm_dialog).performClick()
        // Rejecting deletes the request row, leaving three rows.
        aspetta("rifiutata") { membro("101", "3") == null && righe(elenco()) == 3 }
        // Marco becomes president and instructor, then is removed
        riga("Marco").findViewById<View>(R.id.image_view_membro_scuola).performClick()
        aspetta("ruolo") { (dialogo() as? Fragment_aggiungi_membro_scuola)?.view != null }
        // The role dialog opens preselected with Marco's current role, instructor.
        assertTrue(trova<RadioButton>(dialogo()!!, R.id.radio_ruolo_istruttore).isChecked)
        trova<RadioButton>(dialogo()!!, R.id.radio_ruolo_presidente_istruttore).isChecked = true
        trova<Button>(dialogo()!!, R.id.button_salva_membro).performClick()
        // President and instructor is stored as ruolo "3".
        aspetta("cambiato") { testo(membro("101", "1")!!, "ruolo") == "3" && dialogo() == null }
        // The list refreshes and shows the new role's label.
        aspetta("elenco aggiornato") { riga("Marco").findViewById<TextView>(R.id.text_view_membro_scuola_ruolo).text == main.getString(R.string.president_instructor) }
        riga("Marco").findViewById<View>(R.id.image_button_del_membro_scuola).performClick()
        ultimoDialogo().findViewById<Button>(R.id.button_confirm_dialog).performClick()
        // Removing deletes Marco's membership row, leaving two rows.
        aspetta("rimosso") { membro("101", "1") == null && righe(elenco()) == 2 }
        // add Luca found by name
        cerca(trova(schermo, R.id.ricerca), "luca")
        val trovati = trova<RecyclerView>(schermo, R.id.recycler_view_dettaglio_scuola_ricerca_utente)
        // The member search runs against users and lists one match for "luca".
        aspetta("trovato") { righe(trovati) == 1 }
        riga(trovati, 0).findViewById<View>(R.id.image_button_add_utente).performClick()
        aspetta("ruolo") { (dialogo() as? Fragment_aggiungi_membro_scuola)?.view != null }
        trova<RadioButton>(dialogo()!!, R.id.radio_ruolo_istruttore).isChecked = true
        trova<Button>(dialogo()!!, R.id.button_salva_membro).performClick()
        // Added directly by the owner with ruolo "2" (instructor), and not as a request.
        aspetta("aggiunto") { membro("101", "3")?.let { testo(it, "ruolo") == "2" && testo(it, "flag_richiesta") == "0" } == true }
        // The member list is shown again, now with three rows.
        aspetta("in elenco") { righe(elenco()) == 3 && elenco().visibility == View.VISIBLE }
    }

    // -- the owner's content on the school's tabs

    private fun meteo(): Fragment_dettaglio_scuola_meteo? = (tab() as? Fragment_dettaglio_scuola_meteo)?.takeIf { it.view != null }
    /**
     * null while the reports tab is not on screen or has no view, so it can be polled safely.
     */
    private fun righeMeteo() = meteo()?.requireView()?.findViewById<RecyclerView>(R.id.recycler_view_scuola_segnalazioni)?.let { righe(it) }
    private fun bacheca(): Fragment_dettaglio_scuola_bacheca? = (tab() as? Fragment_dettaglio_scuola_bacheca)?.takeIf { it.view != null }

    @Test
    fun ilTitolareAggiungePostPrevisioneEReportDalPiu() {
        entra(GIULIA_UID, "101")
        apriScuola("101")
        // Opens the owner's + menu, picks the given entry and returns the editor's view once the
        // editor dialog has one.
        val piu = { voce: Int ->
            trova<ImageButton>(R.id.button_aggiungi_post_scuola).performClick()
            ultimoDialogo().findViewById<TextView>(voce).performClick()
            aspetta("editor") { dialogo()?.view != null }
            dialogo()!!.requireView()
        }
        var v = piu(R.id.text_view_add_post)
        v.findViewById<EditText>(R.id.edit_text_testo_post).setText("Lezione gratuita domenica")
        v.findViewById<View>(R.id.button_aggiungi_post).performClick()
        // The new post goes to the top of the board and the dialog closes.
        aspetta("post in bacheca") { bacheca()?.dati?.bacheca?.firstOrNull()?.testo == "Lezione gratuita domenica" && dialogo() == null }
        // Post 302 is still there, so the board has two rows.
        assertEquals(2, righe(trova(bacheca()!!, R.id.recycler_view_bacheca_scuola)))
        v = piu(R.id.text_view_add_previsione)
        // Sets one switch in each group of the forecast form before saving.
        for (id in listOf(R.id.switch_prev_giornoprevisione_tregiorni, R.id.switch_prev_altmareggiata_grande, R.id.switch_prev_vento_forte, R.id.switch_prev_periodo10))
            v.findViewById<Switch>(id).isChecked = true
        v.findViewById<EditText>(R.id.edit_text_previsione).setText("Mareggiata in arrivo")
        v.findViewById<View>(R.id.button_aggiungi_previsione).performClick()
        // The tab now holds three rows: the seeded report and forecast plus the new forecast,
        // which is first among the forecasts.
        aspetta("previsione nel meteo") { righeMeteo() == 3 && meteo()!!.elencoPrevisioni[0].testo == "Mareggiata in arrivo" }
        v = piu(R.id.text_view_add_segnalazione)
        // The report form's choices are views that are tapped, not switches that are set.
        for (id in listOf(R.id.smile_4, R.id.switch_altezza_onda_sopratesta, R.id.switch_affollamento_alto)) v.findViewById<View>(id).performClick()
        v.findViewById<View>(R.id.button_aggiungi_segnalazione).performClick()
        aspetta("report nel meteo") { dialogo() == null && righeMeteo() == 4 }
        // The new report is stored against the school's id, 101.
        assertEquals("101", testo(server.archivio.tutti("segnalazioni").last(), "id_spot"))
    }

    @Test
    fun ilTitolareModificaECancellaUnPostECancellaReportEPrevisione() {
        entra(GIULIA_UID, "101")
        MainActivity.presetScuola = "bacheca"
        it.dalneren.lineapp.UtilityClass.Apri(main).scuola("101")
        // Waits for the board's adapter to hold post 302.
        aspetta("bacheca") { bacheca()?.adapter?.itemCount == 1 }
        // The menu of row 0, looked up again on each call because the row is rebuilt after an
        // edit.
        val menu = { riga(trova(bacheca()!!, R.id.recycler_view_bacheca_scuola), 0).findViewById<View>(R.id.image_button_operazioni_post).performClick() }
        menu()
        ultimoDialogo().findViewById<TextView>(R.id.text_view_modifica_post).performClick()
        aspetta("editor") { (dialogo() as? Fragment_aggiungi_post)?.view != null }
        dialogo()!!.requireView().findViewById<EditText>(R.id.edit_text_testo_post).setText("Corso spostato a domenica")
        dialogo()!!.requireView().findViewById<View>(R.id.button_aggiungi_post).performClick()
        aspetta("post modificato") { dialogo() == null && bacheca()?.dati?.bacheca?.firstOrNull()?.testo == "Corso spostato a domenica" }
        // The edit is stored on the existing post, 302.
        assertEquals("Corso spostato a domenica", testo(server.archivio.trova("post", "id", "302")!!, "testo"))
        menu()
        ultimoDialogo().findViewById<TextView>(R.id.text_view_cancella_post).performClick()
        aspetta("post cancellato") { bacheca()?.adapter?.itemCount == 0 }
        assertNull(server.archivio.trova("post", "id", "302"))
        // With no posts left, the board shows its no-results text.
        assertEquals(View.VISIBLE, trova<View>(bacheca()!!, R.id.textview_noresults_bacheca_scuola).visibility)
        // the reports-and-forecasts tab: her report, then her forecast
        trova<TabLayout>(R.id.tab_dettgalio_scuola_fragment).getTabAt(1)!!.select()
        aspetta("meteo") { meteo()?.view?.findViewById<RecyclerView>(R.id.recycler_view_scuola_segnalazioni)?.let { righe(it) == 2 } == true }
        val elenco = trova<RecyclerView>(meteo()!!, R.id.recycler_view_scuola_segnalazioni)
        // Row 0 is report 451; deleting it needs confirmation.
        riga(elenco, 0).findViewById<View>(R.id.image_button_cancella_segnalazione).performClick()
        ultimoDialogo().findViewById<Button>(R.id.button_confirm_dialog).performClick()
        aspetta("report cancellato") { righe(elenco) == 1 }
        // Reports are keyed by id_segnalazione on the server.
        assertNull(server.archivio.trova("segnalazioni", "id_segnalazione", "451"))
        // the last one, leaving for the info tab before the reply
        riga(elenco, 0).findViewById<View>(R.id.image_button_cancella_previsione).performClick()
        // The forecast's delete is confirmed, and the test switches to the info tab before the
        // answer comes back.
        ultimoDialogo().findViewById<Button>(R.id.button_confirm_dialog).performClick()
        trova<TabLayout>(R.id.tab_dettgalio_scuola_fragment).getTabAt(0)!!.select()
        // The tab switch is applied at once, so the reports tab is already off screen when the
        // answer arrives.
        main.supportFragmentManager.executePendingTransactions()
        aspetta("previsione cancellata") { server.archivio.trova("previsioni", "id_previsione", "501") == null }
        // Lets the late answer's callback run against the detached tab.
        Thread.sleep(300)
        trova<TabLayout>(R.id.tab_dettgalio_scuola_fragment).getTabAt(1)!!.select()
        // Coming back, the tab shows no rows and its no-results text.
        aspetta("meteo vuoto") { righeMeteo() == 0 && trova<View>(meteo()!!, R.id.textview_noresults_surfreport_scuola).visibility == View.VISIBLE }
    }
}
