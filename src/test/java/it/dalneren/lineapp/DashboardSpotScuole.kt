package it.dalneren.lineapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TableLayout
import android.widget.TextView
import android.widget.ToggleButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import it.dalneren.lineapp.Adapter.AttivitaAdapter
import it.dalneren.lineapp.Fragments.Fragment_commento_generico
import it.dalneren.lineapp.Fragments.Fragment_commento_previsione
import it.dalneren.lineapp.Fragments.Fragment_commento_segnalazione
import it.dalneren.lineapp.Fragments.Fragment_dashboard_impostazioni
import it.dalneren.lineapp.Fragments.Fragment_dashboard_impostazioni_profilo
import it.dalneren.lineapp.Fragments.Fragment_dashboard_more
import it.dalneren.lineapp.Fragments.Fragment_dettaglio_meteo
import it.dalneren.lineapp.Fragments.Fragment_dettaglio_spot
import it.dalneren.lineapp.Fragments.Fragment_dettaglio_spot_generale
import it.dalneren.lineapp.Fragments.Fragment_notifica_previsione
import it.dalneren.lineapp.Fragments.Fragment_profilo_info
import it.dalneren.lineapp.Fragments.fragment_dettaglio_scuola
import it.dalneren.lineapp.Fragments.Fragment_aggiungi_segnalazione
import it.dalneren.lineapp.Fragments.Fragment_cerca_spot
import it.dalneren.lineapp.Fragments.Fragment_spot
import it.dalneren.lineapp.UtilityClass.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.Archivio.Companion.testo
import stubs.server.dashboard
import stubs.server.dettaglioMeteo
import stubs.server.oggetti
import stubs.server.utentePerUid
import java.io.File
import java.time.Duration

/**
 * Dashboard jobs that go on into the spot's and the school's screens: they need the spot and school routes
 * (queryspot, getmeteobyspotid, the school's), which are on other branches. Not run until renamed DashboardSpotTest.
 */
@RunWith(RobolectricTestRunner::class)
class DashboardSpotScuole : Prova() {

    @Before
    fun marco() {
        AppPreferences.uid = MARCO_UID
        AppPreferences.id_scuola = ""
        SplashScreenActivity.mostraPercentuale = true
        MainActivity.location = "[44.17,9.61]"
    }

    @After
    fun altrove() {
        MainActivity.location = "[0,0]"
    }

    private fun dashboard(): MainActivity {
        val main = apri(MainActivity::class.java).get()
        aspetta("la dashboard") { main.findViewById<View>(R.id.scroll_view_dash)?.visibility == View.VISIBLE }
        return main
    }

    private fun testo(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun MainActivity.testo(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.clic(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.corrente(): Fragment? = supportFragmentManager.findFragmentById(R.id.frame_layout_main)
    private inline fun <reified T : Fragment> MainActivity.aperto(): T {
        aspetta("apertura di " + T::class.java.simpleName) { supportFragmentManager.fragments.any { it is T && it.view != null } }
        return supportFragmentManager.fragments.filterIsInstance<T>().last()
    }
    private fun dashboardMarco(): JsonObject = server.archivio.dashboard(MARCO_UID)

    private fun riga(lista: RecyclerView, posizione: Int): View {
        lista.scrollToPosition(posizione)
        var riga: View? = null
        aspetta("riga $posizione") { riga = lista.findViewHolderForAdapterPosition(posizione)?.itemView; riga != null }
        return riga!!
    }

    @Test
    fun laSchedaDellaScuolaApreLaScuola() {
        AppPreferences.uid = "12256e7670a534a6942836a612c1"
        AppPreferences.id_scuola = "101"
        val main = dashboard()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.dashboard_card_scuola_associata).visibility)
        assertTrue(main.testo(R.id.text_view_nome_scuola_associata).startsWith("Scuola Surf Varazze"))
        assertEquals("1 followers", main.testo(R.id.text_view_followers_scuola_associata))
        main.clic(R.id.dashboard_card_scuola_associata)
        aspetta("scuola") { main.corrente() is fragment_dettaglio_scuola }
        assertEquals("101", (main.corrente() as fragment_dettaglio_scuola).id)
    }


    @Test
    fun unoSpotEUnaScuolaDalleAttivitaApronoLeLoroSchermate() {
        val main = dashboard()
        main.clic(R.id.textview_card_attivita_btn_mostratutte)
        for ((tipo, schermata) in mapOf("1" to Fragment_dettaglio_spot::class.java, "2" to fragment_dettaglio_scuola::class.java)) {
            val more = main.aperto<Fragment_dashboard_more>()
            val lista = more.requireView().findViewById<RecyclerView>(R.id.recycler_view_dashboard_more)
            aspetta("elenco delle attività") { lista.adapter?.itemCount == 9 }
            val posizione = (lista.adapter as AttivitaAdapter).listaAttivita.indexOfFirst { it.tipo == tipo }
            riga(lista, posizione).findViewById<View>(R.id.layout_riga_attivita).performClick()
            aspetta("schermata del tipo $tipo") { schermata.isInstance(main.corrente()) }
            main.onBackPressed()
        }
        assertEquals(listOf("701", "702"), server.archivio.tutti("preferenze_comunicazioni").map { testo(it, "id_comunicazione") }.sorted())
    }

    /** Taps the first followed spot's name on the dashboard. */
    private fun apriSpotSeguito(main: MainActivity) {
        val pagine = main.findViewById<ViewPager2>(R.id.view_pager_dashboard)
        (pagine.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.dashboard_nome_spot).performClick()
    }

    @Test
    fun ilNomeDiUnoSpotSeguitoApreIlSuoDettaglio() {
        val main = dashboard()
        Fragment_spot.presetDettaglioSpot = "bacheca"
        apriSpotSeguito(main)
        aspetta("dettaglio dello spot") { main.corrente() is Fragment_dettaglio_spot }
        assertEquals("1", (main.corrente() as Fragment_dettaglio_spot).idSpot)
        assertEquals("generale", Fragment_spot.presetDettaglioSpot)
        main.aperto<Fragment_dettaglio_spot_generale>()
    }

    @Test
    fun unoSpotSeguitoSiAggiungeDaiPreferitiNonDueVolteNeOltreCinque() {
        dashboardMarco().add("spots", JsonArray().apply { add(JsonObject().apply { addProperty("id_spot", "1") }) })
        val main = dashboard()
        main.clic(R.id.image_button_dashboard_edit)
        val impostazioni = main.aperto<Fragment_dashboard_impostazioni>()
        aspetta("impostazioni") { impostazioni.settings != null }
        shadowOf(Looper.getMainLooper()).idle()
        fun scegli(nome: String) {
            impostazioni.requireView().findViewById<View>(R.id.spot_da_visualizzare_add_button).performClick()
            val cerca = main.aperto<Fragment_cerca_spot>()
            val lista = cerca.requireView().findViewById<RecyclerView>(R.id.recycler_view_cerca_spot)
            aspetta("spot preferiti") { lista.adapter?.itemCount == 2 }
            val i = (0 until 2).first { testo(riga(lista, it), R.id.text_view_nome_spot_cerca) == nome }
            riga(lista, i).findViewById<View>(R.id.layout_cerca_spot).performClick()
            aspetta("scelta fatta") { !cerca.isAdded }
        }
        scegli("Varazze - Il Muretto")
        assertEquals(listOf("Levanto", "Varazze - Il Muretto"), impostazioni.spotListSettings.map { it.nome_spot })
        scegli("Levanto")
        assertEquals(main.getString(R.string.spot_already_selected), ShadowToast.getTextOfLatestToast())
        assertEquals(2, impostazioni.spotListSettings.size)
        // five saved spots: no more can be added
        impostazioni.requireView().findViewById<View>(R.id.image_view_fragment_dashboard_impostazioni_chiudi).performClick()
        dashboardMarco().add("spots", JsonArray().apply { (1..5).forEach { n -> add(JsonObject().apply { addProperty("id_spot", "$n") }) } })
        main.clic(R.id.image_button_dashboard_edit)
        val piene = main.aperto<Fragment_dashboard_impostazioni>()
        aspetta("cinque spot") { piene.spotListSettings.size == 5 }
        piene.requireView().findViewById<View>(R.id.spot_da_visualizzare_add_button).performClick()
        assertEquals(main.getString(R.string.maxium_spots_reached), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unaSegnalazioneCondivisaDallaDashboardVieneSalvataELoSpotSiApreSulleSegnalazioni() {
        val main = dashboard()
        main.clic(R.id.text_view_dashboard_sur_report)
        val cerca = main.aperto<Fragment_cerca_spot>()
        val lista = cerca.requireView().findViewById<RecyclerView>(R.id.recycler_view_cerca_spot)
        aspetta("luoghi vicini") { (lista.adapter?.itemCount ?: 0) > 0 }
        // nearest first: the spot, then the school on the same beach; a secret spot only for its owner
        assertEquals("Levanto", testo(riga(lista, 0), R.id.text_view_nome_spot_cerca))
        assertEquals("Levanto Surf Academy", testo(riga(lista, 1), R.id.text_view_nome_spot_cerca))
        riga(lista, 0).findViewById<View>(R.id.layout_cerca_spot).performClick()
        val editor = main.aperto<Fragment_aggiungi_segnalazione>()
        assertEquals("1", editor.id_spot)
        val v = editor.requireView()
        for (id in listOf(R.id.switch_altezza_onda_sopratesta, R.id.switch_affollamento_alto)) v.findViewById<Switch>(id).isChecked = true
        v.findViewById<View>(R.id.smile_4).performClick()
        v.findViewById<EditText>(R.id.edit_text_testo_segnalazione).setText("Onde sopratesta a Levanto")
        v.findViewById<View>(R.id.button_aggiungi_segnalazione).performClick()
        aspetta("segnalazione salvata") { server.archivio.tutti("segnalazioni").any { testo(it, "testo") == "Onde sopratesta a Levanto" && testo(it, "id_spot") == "1" } }
        aspetta("spot aperto") { main.corrente() is Fragment_dettaglio_spot }
        assertEquals("1", (main.corrente() as Fragment_dettaglio_spot).idSpot)
        assertEquals("segnalazioni", Fragment_spot.presetDettaglioSpot)
    }

    @Test
    fun ilDettaglioMeteoMostraSetteGiorniOraPerOraEMaree() {
        val main = dashboard()
        apriSpotSeguito(main)
        main.aperto<Fragment_dettaglio_spot_generale>().requireView().findViewById<View>(R.id.button_dettaglio_meteo).performClick()
        val meteo = main.aperto<Fragment_dettaglio_meteo>().requireView()
        val giorni = listOf(R.id.giorno_1, R.id.giorno_2, R.id.giorno_3, R.id.giorno_4, R.id.giorno_5, R.id.giorno_6, R.id.giorno_7).map { meteo.findViewById<View>(it) }
        val tabella = { g: Int -> giorni[g].findViewById<TableLayout>(R.id.tableview_dettaglio_meteo_giorno_1) }
        aspetta("previsioni") { tabella(6).childCount == 17 }
        val atteso = dettaglioMeteo(server.archivio, stubs.server.Richiesta("", JsonObject().apply { addProperty("uid", MARCO_UID); addProperty("id_spot", "1"); addProperty("fuso_orario", (java.util.TimeZone.getDefault().rawOffset / 3600000).toString()) }, emptyMap()))
        val giorno = atteso.getAsJsonArray("meteo")[6].asJsonObject
        assertEquals(testo(giorno, "data"), testo(giorni[6], R.id.textview_dettaglio_meteo_giorno))
        assertEquals("05", ((tabella(0).getChildAt(1) as android.widget.TableRow).getChildAt(0) as TextView).text.toString())
        assertEquals(testo(giorno.getAsJsonArray("maree")[0].asJsonObject, "orario"), testo(giorni[6], R.id.tableview_dati_maree_orario1))
        meteo.findViewById<View>(R.id.dettaglio_meteo_h00_23).performClick()
        aspetta("24 ore") { giorni.all { tabella(giorni.indexOf(it)).childCount == 25 } }
        meteo.findViewById<View>(R.id.dettaglio_meteo_h05_20).performClick()
        aspetta("dalle 5 alle 20") { giorni.all { tabella(giorni.indexOf(it)).childCount == 17 } }
    }

    @Test
    fun leMareeSiConfrontanoComeNumeriESenzaPrevisioniCompareIlTestoCheLoDice() {
        // tides where text and number order differ: 9.1 then 10.2 m is a rising tide
        server.rotta("getdettaglimeteobyspotid") { r ->
            dettaglioMeteo(server.archivio, r).apply {
                getAsJsonArray("meteo")[0].asJsonObject.getAsJsonArray("maree").oggetti().zip(listOf("9.1", "10.2")).forEach { (m, h) -> m.addProperty("altezza", h) }
            }
        }
        val main = dashboard()
        apriSpotSeguito(main)
        val generale = main.aperto<Fragment_dettaglio_spot_generale>().requireView()
        generale.findViewById<View>(R.id.button_dettaglio_meteo).performClick()
        var meteo = main.aperto<Fragment_dettaglio_meteo>()
        val curva = meteo.requireView().findViewById<View>(R.id.giorno_1).findViewById<View>(R.id.imageview_sinusoide_maree)
        aspetta("maree") { testo(meteo.requireView().findViewById(R.id.giorno_1), R.id.tableview_dati_maree_datomarea2).startsWith("10.2") }
        assertEquals(-1f, curva.scaleX)
        meteo.requireView().findViewById<View>(R.id.image_view_chiudi_dettaglio_meteo).performClick()
        aspetta("chiuso") { !meteo.isAdded }
        // no forecast can be made for a spot without a position
        server.archivio.trova("spot", "id", "1")!!.addProperty("latitudine", "")
        generale.findViewById<View>(R.id.button_dettaglio_meteo).performClick()
        meteo = main.aperto()
        aspetta("nessuna previsione") { meteo.requireView().findViewById<View>(R.id.textview_noresults_dettaglio_meteo).visibility == View.VISIBLE }
    }

    @Test
    fun lAllertaMeteoSalvataCambiaLaCampanellaETornaAllaRiapertura() {
        val main = dashboard()
        apriSpotSeguito(main)
        val generale = main.aperto<Fragment_dettaglio_spot_generale>().requireView()
        val campanella = generale.findViewById<ImageButton>(R.id.image_view_notifica_meteo)
        campanella.performClick()
        var allerta = main.aperto<Fragment_notifica_previsione>().requireView()
        aspetta("allerta caricata") { allerta.findViewById<View>(R.id.progress_bar_notifica_previsione).visibility == View.GONE }
        for (id in listOf(R.id.switch_uno_due_notifica_previsione, R.id.switch_vento_16_30_notifica_previsione,
                R.id.switch_vento_offshore_notifica_previsione, R.id.switch_attiva_notifica_previsione))
            allerta.findViewById<Switch>(id).isChecked = true
        allerta.findViewById<ToggleButton>(R.id.button_N_mareggiata_ottimale).isChecked = true
        allerta.findViewById<ToggleButton>(R.id.button_SW_mareggiata_ottimale).isChecked = true
        allerta.findViewById<View>(R.id.button_attiva_notifica_previsione).performClick()
        aspetta("campanella accesa") { shadowOf(campanella.drawable).createdFromResId == R.drawable.bell_icon_on }
        val salvata = server.archivio.tutti("alert").single()
        assertEquals(listOf("1", "1", "1", "[1, 0, 0, 0, 0, 0, 1, 0]", "1"),
            listOf("onda_surfabile", "vento_speed", "vento_dir", "swell_dir", "status").map { testo(salvata, it) })
        campanella.performClick()
        allerta = main.aperto<Fragment_notifica_previsione>().requireView()
        aspetta("allerta riproposta") { allerta.findViewById<ToggleButton>(R.id.button_SW_mareggiata_ottimale).isChecked }
        assertTrue(allerta.findViewById<Switch>(R.id.switch_uno_due_notifica_previsione).isChecked)
        assertTrue(allerta.findViewById<Switch>(R.id.switch_vento_offshore_notifica_previsione).isChecked)
        assertTrue(allerta.findViewById<Switch>(R.id.switch_attiva_notifica_previsione).isChecked)
        assertFalse(allerta.findViewById<ToggleButton>(R.id.button_S_mareggiata_ottimale).isChecked)
    }
}
