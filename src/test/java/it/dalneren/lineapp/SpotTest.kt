/*
 * Robolectric tests that drive the Spot section of MainActivity against the stub server and check
 * what it renders and which actions reach the server. ProvaSpot resets Marco's preferences and the
 * static state held by MainActivity and Fragment_spot before each test, so no list cache, filter
 * or preset carries over from one test to the next. Each test calls apriSpot first, then acts on
 * views, dialogs or a fake map. Results are read back by laying out the list with testi, by
 * polling with aspetta or attendi, and by checking toasts and server.azioniRicevute.
 */
package it.dalneren.lineapp

import android.os.Looper
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import it.dalneren.lineapp.Fragments.Fragment_dettaglio_spot
import it.dalneren.lineapp.Fragments.Fragment_spot
import it.dalneren.lineapp.Fragments.Fragment_spot_tutti_mappa
import it.dalneren.lineapp.Model.FiltriRicerca
import it.dalneren.lineapp.UtilityClass.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.Archivio.Companion.testo
import stubs.server.seguito
import java.time.Duration

/** Common ground of the spot tests: Marco signed in near Genova, the section's shared state reset, view helpers. */
abstract class ProvaSpot : Prova() {

    /**
     * Set only by apriSpot, so every helper that reads views (vista, testi, dialogo) must run
     * after it, or this lateinit property throws.
     */
    lateinit var main: MainActivity

    /**
     * Runs before each test because these values live in preferences and companion objects that
     * outlive the activity, not in the activity itself.
     */
    @Before
    fun azzera() {
        AppPreferences.uid = MARCO_UID
        AppPreferences.token = "token-marco"
        AppPreferences.id_scuola = ""
        // set by the home (dashboard) the app opens on
        AppPreferences.flag_coach = "0"
        AppPreferences.avatar = server.indirizzo + "file/avatar_marco.png"
        // the user is near Genova
        MainActivity.location = "[44.4,8.9]"
        MainActivity.preset = "vicini"
        // The filter test ends by asserting MainActivity.filtri.isEmpty(), so this starting object
        // must count as empty.
        MainActivity.filtri = FiltriRicerca("", "", "", arrayOf("0", "0", "0"), "", "0")
        // A null cache makes the list ask the server; the map test later relies on the list having
        // filled it, so only one queryspot is sent.
        Fragment_spot.datiSpot = null
        Fragment_spot.datiSpotSeguiti = null
        Fragment_spot.risultatiRicerca = ArrayList()
        Fragment_spot.recyclerViewState = null
        Fragment_spot.presetDettaglioSpot = "generale"
    }

    /**
     * The preset and location above must be set before this, because selecting the bottom
     * navigation item is what opens the Spot fragment.
     */
    fun apriSpot() {
        main = apri(MainActivity::class.java).get()
        main.findViewById<BottomNavigationView>(R.id.navigazione_main).selectedItemId = R.id.navigazione_spot
    }

    fun <T : View> vista(id: Int): T = main.findViewById(id)

    /** The texts of the views with that id under the view, laid out as on a tall screen (lists included). */
    fun testi(id: Int, radice: View = vista<RecyclerView>(R.id.recycler_view_spots_tutti)): List<String> {
        val trovati = mutableListOf<String>()
        fun cerca(v: View) {
            // Lists are measured and laid out at 1080 by 6000 before their children are walked, so
            // a RecyclerView binds every row (all six spots) instead of none. The root is laid out
            // too, so a dialog's views also get positions.
            if (v is RecyclerView || v is ViewPager2 || v === radice) {
                v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
                v.layout(0, 0, 1080, 6000)
            }
            // Only TextViews match; text is trimmed, so padding spaces never break list
            // comparisons.
            if (v.id == id && v is TextView) trovati += v.text.toString().trim()
            if (v is ViewGroup) for (i in 0 until v.childCount) cerca(v.getChildAt(i))
        }
        cerca(radice)
        return trovati
    }

    fun nomi() = testi(R.id.text_view_descrizione_localita_spot)

    /**
     * Compares the whole ordered list, so both which spots appear and their order are checked.
     */
    fun aspettaLista(cosa: String, attesi: List<String>) = aspetta(cosa) { nomi() == attesi }

    /** Waits idling the main looper's clock too (map rendering runs delayed tasks and animations). */
    fun attendi(cosa: String, condizione: () -> Boolean) = aspetta(cosa) {
        // Each poll moves the main looper's fake clock on by 100 ms, so delayed tasks run while
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condizione()
    }

    /** Pull to refresh: the layout shows its indicator and calls its listener. */
    fun tira() = vista<SwipeRefreshLayout>(R.id.swipe_refresh_spot).let {
        // Calling the listener directly does not show the indicator, so it is turned on here;
        // tests then assert it went off, which proves the fragment hid it.
        it.isRefreshing = true
        (it.javaClass.getDeclaredField("mListener").apply { isAccessible = true }.get(it) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * Idling first runs the pending fragment transaction that shows the dialog; the !! fails the
     * test if no fragment has that tag.
     */
    fun dialogo(tag: String = "signature"): View {
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    /**
     * Expected order by distance from the user's position near Genova.
     */
    val vicini = listOf("Varazze - Il Muretto", "La Caletta segreta", "Levanto", "Forte dei Marmi", "Banzai - Santa Marinella", "Capo Mannu")
}

/** The Spot section: list near me and followed, search, filters, map, follow from the list. */
@RunWith(RobolectricTestRunner::class)
class SpotTest : ProvaSpot() {

    @Test
    fun spotViciniPoiSeguitiEPullToRefresh() {
        apriSpot()
        aspettaLista("spot vicini per distanza", vicini)
        assertEquals(View.GONE, vista<View>(R.id.progress_bar_tutti_testo).visibility)
        assertEquals("Liguria, Savona", testi(R.id.text_view_localita_spot)[0])
        // only Levanto has a webcam, the Caletta is secret; a row's wave range reads as two values
        val righe = vista<RecyclerView>(R.id.recycler_view_spots_tutti).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
        // getSpans over 0..100 covers these short names; singleOrNull yields null when a row has
        // no icon.
        val icone = righe.map { r -> (r.findViewById<TextView>(R.id.text_view_descrizione_localita_spot).text as? Spanned)
            ?.getSpans(0, 100, ImageSpan::class.java)?.map { shadowOf(it.drawable).createdFromResId }?.singleOrNull() }
        assertEquals(listOf(null, R.drawable.secretspot_icon, R.drawable.live_cam_icon, null, null, null), icone)
        // The minimum's right edge left of the maximum's left edge means two separate side-by-side
        // values, not overlapping text.
        assertTrue(righe.all { it.findViewById<View>(R.id.text_view_altezza_min_onda_spot).right < it.findViewById<View>(R.id.text_view_altezza_max_onda_spot).left })

        // Tab index 1 is the followed list.
        vista<TabLayout>(R.id.tab_spot_fragment).getTabAt(1)!!.select()
        aspettaLista("spot seguiti", listOf("Varazze - Il Muretto", "Levanto"))

        // a followed spot that another user deletes is gone after a pull to refresh
        server.archivio.rimuovi("spot", "id", "1")
        tira()
        aspettaLista("lista aggiornata", listOf("Varazze - Il Muretto"))
        assertTrue(!vista<SwipeRefreshLayout>(R.id.swipe_refresh_spot).isRefreshing)
    }

    @Test
    fun senzaSpotSeguitiMostraIlTestoNessunRisultato() {
        // With no followed spots left and the preset "preferiti", the section opens directly on
        // the empty followed list.
        server.archivio.tutti("preferiti").removeIf { testo(it, "uid") == MARCO_UID }
        MainActivity.preset = "preferiti"
        apriSpot()
        aspetta("nessun risultato") { vista<View>(R.id.textview_noresults_spot_tutti).visibility == View.VISIBLE }
        assertEquals(listOf<String>(), nomi())
        // Exactly one spot action, so the empty result came from the first query and nothing was
        // asked again.
        assertEquals(listOf("queryspot"), server.azioniRicevute.filter { it.contains("spot") })
    }

    @Test
    fun ricercaTestualeRaggruppaPerLuogoEAnnullaRipristina() {
        apriSpot()
        aspettaLista("lista", vicini)
        val ricerca = vista<EditText>(R.id.ricerca)
        // Two characters are refused with a toast before any search is sent.
        ricerca.setText("li")
        ricerca.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(main.getString(R.string.enter_3_char), ShadowToast.getTextOfLatestToast())

        ricerca.setText("liguria")
        ricerca.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        aspettaLista("risultati", listOf("Varazze - Il Muretto", "La Caletta segreta", "Levanto"))
        // Results come grouped under one header per place, here a single header for three spots.
        assertEquals(listOf("Liguria, Italia"), testi(R.id.text_edit_header))

        ricerca.setText("mar")
        ricerca.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        aspetta("due luoghi") { testi(R.id.text_edit_header) == listOf("Toscana, Italia", "Lazio, Italia") }
        assertEquals(listOf("Forte dei Marmi", "Banzai - Santa Marinella"), nomi())

        ricerca.setText("atlantide")
        ricerca.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        aspetta("nessun risultato") { vista<View>(R.id.textview_noresults_spot_tutti).visibility == View.VISIBLE && nomi().isEmpty() }

        vista<View>(R.id.button_annulla_ricerca).performClick()
        aspettaLista("lista ripristinata", vicini)
        // Cancelling clears the search key back to "0" and reloads the nearby list.
        assertEquals("0", MainActivity.filtri.chiave_ricerca)
    }

    @Test
    fun filtriApplicatiRestringonoLaListaDisabilitaLaRipristina() {
        apriSpot()
        aspettaLista("lista", vicini)
        vista<View>(R.id.button_filtri_ricerca).performClick()
        // The default "signature" tag finds the filter dialog.
        val filtri = dialogo()
        // reef, rock bottom
        filtri.findViewById<Switch>(R.id.switch_reef).isChecked = true
        filtri.findViewById<Switch>(R.id.switch_fondale_roccia).isChecked = true
        filtri.findViewById<View>(R.id.button_applica_filtri_ricerca).performClick()
        aspettaLista("solo i reef", listOf("Varazze - Il Muretto", "La Caletta segreta", "Capo Mannu"))

        vista<View>(R.id.button_filtri_ricerca).performClick()
        // Reopening shows the switches as last applied.
        val ancora = dialogo()
        assertTrue(ancora.findViewById<Switch>(R.id.switch_reef).isChecked)
        // intermediate level too: no reef is
        ancora.findViewById<Switch>(R.id.switch_livello_intermedio).isChecked = true
        ancora.findViewById<View>(R.id.button_applica_filtri_ricerca).performClick()
        aspetta("nessun risultato") { vista<View>(R.id.textview_noresults_spot_tutti).visibility == View.VISIBLE && nomi().isEmpty() }

        vista<View>(R.id.button_filtri_ricerca).performClick()
        // Disabling the filters resets MainActivity.filtri to empty and brings back all six spots.
        dialogo().findViewById<View>(R.id.textview_disabilita_filtri).performClick()
        aspettaLista("tutti di nuovo", vicini)
        assertTrue(MainActivity.filtri.isEmpty())
    }

    @Test
    fun seguireDallaListaVieneRegistratoENeiSeguiti() {
        apriSpot()
        aspettaLista("lista", vicini)
        // Child index equals list position here, because testi laid out all six rows.
        val segui = testi(R.id.text_view_descrizione_localita_spot).indexOf("Forte dei Marmi")
        val lista = vista<RecyclerView>(R.id.recycler_view_spots_tutti)
        lista.getChildAt(segui).findViewById<ImageButton>(R.id.button_segui_spot).performClick()
        // Spot 5 is Forte dei Marmi; Varazze, unfollowed next, is spot 2.
        aspetta("seguito sul server") { server.archivio.seguito(MARCO_UID, "spot", "5") }
        // and unfollow Varazze
        lista.getChildAt(0).findViewById<ImageButton>(R.id.button_segui_spot).performClick()
        aspetta("non più seguito") { !server.archivio.seguito(MARCO_UID, "spot", "2") }

        vista<TabLayout>(R.id.tab_spot_fragment).getTabAt(1)!!.select()
        // Followed list after the change: Varazze gone, Forte dei Marmi added after Levanto.
        aspettaLista("seguiti aggiornati", listOf("Levanto", "Forte dei Marmi"))
    }

    @Test
    fun mappaMostraISegnapostiRaggruppaEApreLoSpotDallaFinestra() {
        apriSpot()
        aspettaLista("lista", vicini)
        vista<View>(R.id.switch_mappa).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val mappa = main.supportFragmentManager.findFragmentByTag("SPOT_MAPPA") as Fragment_spot_tutti_mappa
        val finta = MappaFinta()
        // The fake map is handed straight to the fragment's callback, standing in for the Google
        // Maps SDK.
        mappa.onMapReady(finta.mappa)
        assertEquals(5f, finta.camera.zoom)
        assertEquals(LatLng(44.4, 8.9), finta.camera.target)
        assertEquals(true, finta.impostazioni["ZoomControlsEnabled"])
        // the cached list (no new request) gives one azure pin a spot: at zoom 5 no group reaches 5 spots
        attendi("segnaposti") { finta.visibili().size == 6 }
        assertEquals(listOf(BitmapDescriptorFactory.HUE_AZURE), finta.visibili().map { it.icona!!.argomenti[0] }.distinct())
        // Still one queryspot in total, so the map reused the list's cached spots.
        assertEquals(1, server.azioniRicevute.count { it == "queryspot" })

        val levanto = finta.visibili().first { it.posizione == LatLng(44.1695, 9.6105) }
        finta.tocca(levanto)
        val finestra = finta.finestra(levanto)!!
        assertEquals("Levanto", finestra.findViewById<TextView>(R.id.tx_infoWindowTitle).text)
        // The info window shows the spot name as title and its swell as content.
        assertEquals("Swell: 1.2", finestra.findViewById<TextView>(R.id.tx_infoWindowContent).text)
        finta.toccaFinestra(levanto)
        shadowOf(Looper.getMainLooper()).idle()
        val aperto = main.supportFragmentManager.findFragmentById(R.id.frame_layout_main)
        // Tapping the window replaces the main frame with the detail of spot 1.
        assertEquals("1", (aperto as Fragment_dettaglio_spot).idSpot)

        // zoomed out, the six spots make one cluster; tapping it zooms in
        finta.sposta(finta.camera.target, 3f)
        attendi("un gruppo") { finta.visibili().size == 1 }
        assertEquals("fromBitmap", finta.visibili()[0].icona!!.metodo)
        finta.tocca(finta.visibili()[0])
        assertEquals(4f, finta.camera.zoom)
    }

    @Test
    fun senzaRispostaListaEMappaAvvisanoENascondonoLaRotella() {
        apriSpot()
        aspettaLista("lista", vicini)
        // nothing answers there
        System.setProperty("lineapp.server", "http://127.0.0.1:9/")
        tira()
        aspetta("errore della lista") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.request_error) }
        assertTrue(!vista<SwipeRefreshLayout>(R.id.swipe_refresh_spot).isRefreshing)
        ShadowToast.reset()

        vista<View>(R.id.switch_mappa).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val mappa = main.supportFragmentManager.findFragmentByTag("SPOT_MAPPA") as Fragment_spot_tutti_mappa
        // Clearing the cache forces the map to send its own request, which also fails.
        Fragment_spot.datiSpot = null
        mappa.onMapReady(MappaFinta().mappa)
        aspetta("errore") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.request_error) }
        assertEquals(View.GONE, vista<View>(R.id.progress_bar_tutti_mappa).visibility)
    }

    @Test
    fun mappaLasciataPrimaDeiSegnapostiOConUnErroreDelServer() {
        apriSpot()
        aspettaLista("lista", vicini)
        fun mappa() = (main.supportFragmentManager.findFragmentByTag("SPOT_MAPPA") as Fragment_spot_tutti_mappa).onMapReady(MappaFinta().mappa)
        vista<View>(R.id.switch_mappa).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // the spots asked again, and the user back on the list before they come
        Fragment_spot.datiSpot = null
        mappa()
        vista<View>(R.id.switch_mappa).performClick()
        main.supportFragmentManager.executePendingTransactions()
        aspettaLista("di nuovo la lista", vicini)
        // The pause lets that answer arrive; idling then runs its callback after the map is gone,
        // and the test fails if it throws.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()

        // an error answer, to the spots and to a search: no results, the spinner goes
        server.rotta("queryspot") { throw RuntimeException("x") }
        server.rotta("ricercaspot") { throw RuntimeException("x") }
        vista<View>(R.id.switch_mappa).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        Fragment_spot.datiSpot = null
        mappa()
        aspetta("nessun risultato") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.noresults_spot) }
        assertEquals(View.GONE, vista<View>(R.id.progress_bar_tutti_mappa).visibility)
        ShadowToast.reset()
        val ricerca = vista<EditText>(R.id.ricerca)
        ricerca.setText("liguria")
        ricerca.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        shadowOf(Looper.getMainLooper()).idle()
        // With a search key set, the map takes the search path, so the failing ricercaspot route
        // is hit.
        mappa()
        aspetta("nessun risultato della ricerca") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.noresults_spot) }
        assertEquals(View.GONE, vista<View>(R.id.progress_bar_tutti_mappa).visibility)
    }
}
