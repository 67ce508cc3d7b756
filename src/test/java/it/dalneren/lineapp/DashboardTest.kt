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

/** The dashboard: home, settings and questionnaire, activities, bell, and a spot's forecast detail and alert. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest : Prova() {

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
    private fun spotSalvati() = dashboardMarco().getAsJsonArray("spots").oggetti().map { testo(it, "id_spot") }

    /** A row of a list, laid out and returned (scrolled to first). */
    private fun riga(lista: RecyclerView, posizione: Int): View {
        lista.scrollToPosition(posizione)
        var riga: View? = null
        aspetta("riga $posizione") { riga = lista.findViewHolderForAdapterPosition(posizione)?.itemView; riga != null }
        return riga!!
    }

    @Test
    fun laDashboardMostraContatoriPrevisioniDegliSpotSeguitiCondizioniVicineEAttivita() {
        val main = dashboard()
        assertEquals("Marco !", main.testo(R.id.text_view_ciao_utente))
        assertEquals("1", main.testo(R.id.dashboard_numero_surfreport))
        assertEquals("2", main.testo(R.id.dashboard_numero_followers))
        assertEquals("1", main.testo(R.id.dashboard_numero_following))
        assertEquals(View.GONE, main.findViewById<View>(R.id.textview_noresults_followed_spots_dashboard).visibility)
        // one page per followed spot, in the saved order; each day's slot shows min and max in their places
        val pagine = main.findViewById<ViewPager2>(R.id.view_pager_dashboard)
        assertEquals(2, pagine.adapter!!.itemCount)
        val pagina = (pagine.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Levanto", testo(pagina, R.id.dashboard_nome_spot))
        val previsione = MainActivity.datiDash!!.spot[0].meteo[0]
        assertEquals("Oggi", testo(pagina, R.id.table_view_spot_seguiti_oggi))
        assertEquals(previsione.onda_surfabile_min, testo(pagina, R.id.textview_ondamin_oggi))
        assertEquals(previsione.onda_surfabile_max, testo(pagina, R.id.textview_ondamax_oggi))
        assertTrue(previsione.onda_surfabile_min.toDouble() <= previsione.onda_surfabile_max.removeSuffix(" mt").toDouble())
        // three days of conditions near the user
        assertEquals("Oggi", main.testo(R.id.table_view_condizioni_giorni_oggi))
        assertEquals("Domani", main.testo(R.id.table_view_condizioni_giorni_giorno1))
        assertTrue(main.testo(R.id.textview_condizioni_mare_giorno2).endsWith(" mt"))
        assertTrue(main.testo(R.id.textview_condizioni_periodo_oggi).endsWith(" sec"))
        // the latest three of the activities, newest first
        val attivita = main.findViewById<RecyclerView>(R.id.recycler_view_dashboard_attivita)
        assertEquals(3, attivita.adapter!!.itemCount)
        assertTrue(testo(riga(attivita, 0), R.id.text_view_testo_attivita).contains("previsione"))
        // no school of his own: no school card; the bell is on
        assertEquals(View.GONE, main.findViewById<View>(R.id.dashboard_card_scuola_associata).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.image_button_notifica_dash).visibility)
        assertEquals("ext-1", AppPreferences.external_token)
    }

    @Test
    fun senzaSpotSeguitiCompareIlTestoCheLoDice() {
        dashboardMarco().add("spots", JsonArray())
        val main = dashboard()
        assertEquals(0, main.findViewById<ViewPager2>(R.id.view_pager_dashboard).adapter!!.itemCount)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.textview_noresults_followed_spots_dashboard).visibility)
        assertTrue(main.testo(R.id.textview_noresults_followed_spots_dashboard).startsWith(main.getString(R.string.noresults_spotseguiti_dash)))
    }

    @Test
    fun ilBannerDelProfiloIncompletoSiChiudeENonTorna() {
        val main = dashboard()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.dashboard_complete).visibility)
        assertEquals("33%", main.testo(R.id.dashboard_percentuale))
        main.clic(R.id.dashboard_percentuale_close)
        assertEquals(View.GONE, main.findViewById<View>(R.id.dashboard_complete).visibility)
        assertEquals(View.GONE, dashboard().findViewById<View>(R.id.dashboard_complete).visibility)
    }

    @Test
    fun laCampanellaVieneSegnataComeVistaESiNasconde() {
        val main = dashboard()
        main.clic(R.id.image_button_notifica_dash)
        aspetta("campanella nascosta") { main.findViewById<View>(R.id.image_button_notifica_dash).visibility == View.GONE }
        assertEquals("0", testo(dashboardMarco(), "campanella"))
        assertEquals(View.GONE, dashboard().findViewById<View>(R.id.image_button_notifica_dash).visibility)
    }

    @Test
    fun mappaSinotticaSponsorESchedaDellaScuolaApronoLeLoroSchermate() {
        var main = dashboard()
        main.clic(R.id.dashboard_btn_mappa_sinottica)
        aspetta("mappa sinottica") { main.corrente() is Fragment_profilo_info }
        assertEquals(server.indirizzo + "file/sinottica.html?mappa=europa&exttoken=ext-1", (main.corrente() as Fragment_profilo_info).url)
        main.onBackPressed()
        aspetta("ritorno alla dashboard") { main.findViewById<View>(R.id.scroll_view_dash)?.visibility == View.VISIBLE }
        main.clic(R.id.image_view_dashboard_ads)
        aspetta("sponsor") { main.corrente() is Fragment_profilo_info }
        assertEquals(server.indirizzo + "file/sponsor.html?id=1", (main.corrente() as Fragment_profilo_info).url)
    }

    @Test
    fun tutteLeAttivitaElencateEOgniTipoApreLaSuaSchermata() {
        val main = dashboard()
        main.clic(R.id.textview_card_attivita_btn_mostratutte)
        val attese = mapOf(
            "3" to Fragment_commento_generico::class.java, "4" to Fragment_commento_segnalazione::class.java,
            "5" to Fragment_commento_previsione::class.java, "6" to Fragment_profilo_info::class.java)
        for ((tipo, schermata) in attese) {
            val more = main.aperto<Fragment_dashboard_more>()
            val lista = more.requireView().findViewById<RecyclerView>(R.id.recycler_view_dashboard_more)
            aspetta("elenco delle attività") { lista.adapter?.itemCount == 9 }
            val posizione = (lista.adapter as AttivitaAdapter).listaAttivita.indexOfFirst { it.tipo == tipo }
            riga(lista, posizione).findViewById<View>(R.id.layout_riga_attivita).performClick()
            aspetta("schermata del tipo $tipo") { schermata.isInstance(main.corrente()) }
            main.onBackPressed()
        }
        val preferenze = server.archivio.tutti("preferenze_comunicazioni").map { testo(it, "id_comunicazione") }
        assertEquals(4, preferenze.size)
        assertTrue(preferenze.containsAll(listOf("703", "5-501")))
    }

    @Test
    fun leImpostazioniSalvateUnitaNotificheEOrdineDegliSpotTornanoAllaRiapertura() {
        dashboardMarco().getAsJsonArray("spots").add(JsonObject().apply { addProperty("id_spot", "3") })
        val main = dashboard()
        main.clic(R.id.image_button_dashboard_edit)
        var impostazioni = main.aperto<Fragment_dashboard_impostazioni>()
        val v = impostazioni.requireView()
        val lista = v.findViewById<RecyclerView>(R.id.recycler_view_settings_spot_seguiti)
        aspetta("spot seguiti") { lista.adapter?.itemCount == 3 }
        assertTrue(v.findViewById<Switch>(R.id.switch_notifica_post_spot).isChecked)
        assertFalse(v.findViewById<Switch>(R.id.switch_notifica_commento_post).isChecked)
        v.findViewById<View>(R.id.onde_ft).performClick()
        assertEquals(" ft", MainActivity.umAltezza)
        v.findViewById<View>(R.id.temperatura_f).performClick()
        assertEquals(" °F", MainActivity.umTemperatura)
        v.findViewById<Switch>(R.id.switch_notifica_meteo_vicini).performClick()
        // Levanto dragged below Varazze, as ItemTouchHelper reports a drag
        val aiuto = (0 until lista.itemDecorationCount).map { lista.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        val trascina = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(aiuto) as ItemTouchHelper.Callback
        trascina.onMove(lista, lista.findViewHolderForAdapterPosition(0)!!, lista.findViewHolderForAdapterPosition(1)!!)
        // Capo Mannu removed, after confirming
        riga(lista, 2).findViewById<View>(R.id.image_button_cancella_spot_settings).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_confirm_dialog).performClick()
        assertEquals(listOf("Varazze - Il Muretto", "Levanto"), impostazioni.spotListSettings.map { it.nome_spot })
        v.findViewById<View>(R.id.button_impostazioni_dash_salva).performClick()
        aspetta("impostazioni salvate") { !impostazioni.isAdded }
        assertEquals(listOf("2", "1"), spotSalvati())
        val salvate = dashboardMarco().getAsJsonObject("settings")
        assertEquals(listOf("1", "0", "1", "1", "0"), listOf("onde", "vento", "temp", "meteo_vicini", "commenti_post").map { testo(salvate, it) })
        assertEquals(" ft", testo(server.archivio.utentePerUid(MARCO_UID)!!, "um_onde"))
        // the dashboard reloads in the new order and units
        val pagine = main.findViewById<ViewPager2>(R.id.view_pager_dashboard)
        aspetta("dashboard ricaricata") {
            (pagine.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)?.itemView
                ?.let { testo(it, R.id.dashboard_nome_spot) == "Varazze - Il Muretto" && testo(it, R.id.textview_ondamax_oggi).endsWith(" ft") } == true
        }
        main.clic(R.id.image_button_dashboard_edit)
        impostazioni = main.aperto<Fragment_dashboard_impostazioni>()
        aspetta("impostazioni riaperte") { impostazioni.settings != null }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Varazze - Il Muretto", "Levanto"), impostazioni.spotListSettings.map { it.nome_spot })
        assertEquals("1", impostazioni.onde)
        assertTrue(impostazioni.requireView().findViewById<Switch>(R.id.switch_notifica_meteo_vicini).isChecked)
    }

    @Test
    fun lAvatarSceltoDallaGalleriaVieneCaricatoEMostrato() {
        val main = dashboard()
        main.clic(R.id.image_button_dashboard_edit)
        val impostazioni = main.aperto<Fragment_dashboard_impostazioni>()
        aspetta("impostazioni") { impostazioni.settings != null }
        // a gallery app, and a picture in it
        val scegli = Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        shadowOf(main.packageManager).addResolveInfoForIntent(scegli, android.content.pm.ResolveInfo().apply {
            activityInfo = android.content.pm.ActivityInfo().apply { packageName = "it.galleria"; name = "it.galleria.Scegli" }
        })
        val foto = File(main.cacheDir, "onda.png")
        foto.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        impostazioni.requireView().findViewById<View>(R.id.image_view_profilo_dettaglio_avatar).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.text_view_path_libreria).performClick()
        val richiesta = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, richiesta.intent.action)
        shadowOf(main).receiveResult(richiesta.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(foto)))
        val marco = server.archivio.utentePerUid(MARCO_UID)!!
        // Picasso hands finished loads over in 200 ms batches, timed on the clock Robolectric holds
        aspetta("avatar caricato") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); testo(marco, "immagine").endsWith("avatar_00_01.jpg") }
        assertTrue(server.archivio.leggiFile(testo(marco, "immagine").substringAfterLast("/file/"))!!.isNotEmpty())
        // the dialog closes and the dashboard shows the uploaded avatar
        aspetta("dashboard con il nuovo avatar") { !impostazioni.isAdded && AppPreferences.avatar == testo(marco, "immagine").replace("{server}/", server.indirizzo) }
    }

    @Test
    fun leRisposteDelQuestionarioSonoSalvateERiproposte() {
        val main = dashboard()
        fun questionario(): Fragment_dashboard_impostazioni_profilo {
            main.clic(R.id.image_button_dashboard_edit)
            val impostazioni = main.aperto<Fragment_dashboard_impostazioni>()
            aspetta("impostazioni") { impostazioni.settings != null }
            shadowOf(Looper.getMainLooper()).idle()
            impostazioni.requireView().findViewById<View>(R.id.layout_completa_profilo).performClick()
            return main.aperto()
        }
        var q = questionario().requireView()
        assertTrue(q.findViewById<RadioButton>(R.id.radio1_principiante_intermedio).isChecked)
        assertEquals("Levanto", q.findViewById<EditText>(R.id.edit_text_spot_location_solita).text.toString())
        q.findViewById<View>(R.id.radio6_longboard).performClick()
        q.findViewById<View>(R.id.radio7_5_10).performClick()
        q.findViewById<EditText>(R.id.edit_text_peso).setText("72")
        q.findViewById<EditText>(R.id.edit_text_localita_preferita).setText("Liguria")
        q.findViewById<View>(R.id.button_salva_impostazioni).performClick()
        val domande = { dashboardMarco().getAsJsonObject("questions") }
        aspetta("questionario salvato") { testo(domande(), "tipo_tavola") == "1" }
        assertEquals(listOf("2", "1", "2", "72", "Liguria", "Levanto"),
            listOf("livello_surf", "tipo_tavola", "num_surf_mese", "peso", "localita_preferita", "spot_preferito").map { testo(domande(), it) })
        assertEquals(listOf("1", "2"), spotSalvati())
        // closing the settings reloads the dashboard: the profile is more complete
        main.supportFragmentManager.fragments.filterIsInstance<Fragment_dashboard_impostazioni>().single()
            .requireView().findViewById<View>(R.id.image_view_fragment_dashboard_impostazioni_chiudi).performClick()
        aspetta("percentuale aggiornata") { main.testo(R.id.dashboard_percentuale) == "66%" }
        q = questionario().requireView()
        assertTrue(q.findViewById<RadioButton>(R.id.radio6_longboard).isChecked)
        assertTrue(q.findViewById<RadioButton>(R.id.radio7_5_10).isChecked)
        assertEquals("72", q.findViewById<EditText>(R.id.edit_text_peso).text.toString())
    }
}
