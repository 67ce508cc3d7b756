/*
 * Robolectric tests that drive MainActivity's dashboard and the screens it opens against a stub
 * server, whose archive (server.archivio) is edited before a test to set up data and read
 * afterwards to check what the app sent. Setup and teardown reset static state on MainActivity,
 * AppPreferences, SplashScreenActivity and Fragment_spot, because those values outlive a single
 * test in the same process. Small helpers open the dashboard, wait for a fragment or list row to
 * be laid out, and wait for the n-th request of a server action. Tests about late answers hold the
 * lock on server.archivio while a dialog is opened and closed, then count requests with risposta
 * to let the answer land on the closed screen. Error cases swap an action's handler through
 * server.rotta.
 */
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
import androidx.fragment.app.DialogFragment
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
import it.dalneren.lineapp.Fragments.Fragment_dashboard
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
import it.dalneren.lineapp.UtilityClass.CircleTransform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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

/** The dashboard: home, settings and questionnaire, activities, bell, sharing a report, and a spot's forecast detail and alert. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest : Prova() {

    /**
     * Runs before each test: the dashboard user is the MARCO_UID account with no school of its
     * own, the profile percentage is shown, and the stored location is a fixed coordinate pair in
     * the "[lat,lon]" text form.
     */
    @Before
    fun marco() {
        // Tests that need another user, such as the school test, overwrite uid and id_scuola after
        // this runs.
        AppPreferences.uid = MARCO_UID
        AppPreferences.id_scuola = ""
        SplashScreenActivity.mostraPercentuale = true
        MainActivity.location = "[44.17,9.61]"
    }

    /**
     * Puts back the static values that tests change, so that no test sees another's units,
     * location or spot-detail preset.
     */
    @After
    fun altrove() {
        MainActivity.location = "[0,0]"
        // The unit suffixes must be reset together, since the settings test switches both waves
        // and temperature to imperial.
        MainActivity.umAltezza = " mt"; MainActivity.umTemperatura = " °C"
        Fragment_spot.presetDettaglioSpot = "generale"
    }

    /**
     * Opens a fresh MainActivity on each call; calling it twice in one test is how a test checks
     * that a choice survives a reopening.
     */
    private fun dashboard(): MainActivity {
        val main = apri(MainActivity::class.java).get()
        // The scroll view turns visible only once the dashboard data has been shown, so
        // findViewById may return null or a hidden view before that, hence the safe call.
        aspetta("la dashboard") { main.findViewById<View>(R.id.scroll_view_dash)?.visibility == View.VISIBLE }
        return main
    }

    private fun testo(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun MainActivity.testo(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.clic(id: Int) = findViewById<View>(id).performClick()
    /**
     * The fragment currently in the main frame, or null when nothing is committed there.
     */
    private fun MainActivity.corrente(): Fragment? = supportFragmentManager.findFragmentById(R.id.frame_layout_main)
    /**
     * Waits until a fragment of type T is in the manager with its view created, then returns the
     * newest one, so a dialog opened a second time is not confused with a copy from earlier.
     */
    private inline fun <reified T : Fragment> MainActivity.aperto(): T {
        aspetta("apertura di " + T::class.java.simpleName) { supportFragmentManager.fragments.any { it is T && it.view != null } }
        return supportFragmentManager.fragments.filterIsInstance<T>().last()
    }
    /**
     * The live archive record of the dashboard for the MARCO_UID user; editing it before
     * dashboard() changes what the app receives.
     */
    private fun dashboardMarco(): JsonObject = server.archivio.dashboard(MARCO_UID)
    /**
     * Ids of the spots saved for the user, in their stored order, for checking order after a save.
     */
    private fun spotSalvati() = dashboardMarco().getAsJsonArray("spots").oggetti().map { testo(it, "id_spot") }

    /** Closes a dialog at once, as the user does, before an answer it waits for is handled. */
    private fun chiudi(dialogo: DialogFragment) {
        // The manager is read before dismiss, because once the fragment is detached
        // parentFragmentManager can no longer be read.
        val manager = dialogo.parentFragmentManager
        dialogo.dismiss()
        // dismiss only schedules the removal; running pending transactions here makes the dialog
        // gone before the test goes on.
        manager.executePendingTransactions()
    }

    /** Waits for the [volte]-th request of [azione], then idles a while so that its answer is handled. */
    private fun risposta(azione: String, volte: Int = 1) {
        // Counts every recorded request with this action name, so volte = 3 waits for the third
        // such request since the server started.
        aspetta(azione) { server.azioniRicevute.count { it == azione } >= volte }
        // A wall-clock deadline of 300 ms: the second wait only checks the time, and each round of
        // waiting lets queued answers be handled.
        val fine = System.currentTimeMillis() + 300
        aspetta("risposta a $azione") { System.currentTimeMillis() > fine }
    }

    /** A row of a list, laid out and returned (scrolled to first). */
    private fun riga(lista: RecyclerView, posizione: Int): View {
        // Rows off screen have no view holder, so the list is scrolled to the position and the
        // test waits for a layout pass to bind it.
        lista.scrollToPosition(posizione)
        var riga: View? = null
        // findViewHolderForAdapterPosition returns null until the row is bound; the lambda stores
        // the row and reports whether it was found.
        aspetta("riga $posizione") { riga = lista.findViewHolderForAdapterPosition(posizione)?.itemView; riga != null }
        return riga!!
    }

    @Test
    fun laDashboardMostraContatoriPrevisioniDegliSpotSeguitiCondizioniVicineEAttivita() {
        // Checks the counters, followed spots, nearby conditions and activities as they come from
        // the stub dashboard answer.
        val main = dashboard()
        assertEquals("Marco !", main.testo(R.id.text_view_ciao_utente))
        assertEquals("1", main.testo(R.id.dashboard_numero_surfreport))
        assertEquals("2", main.testo(R.id.dashboard_numero_followers))
        assertEquals("1", main.testo(R.id.dashboard_numero_following))
        assertEquals(View.GONE, main.findViewById<View>(R.id.textview_noresults_followed_spots_dashboard).visibility)
        // one page per followed spot, in the saved order; each day's slot shows min and max in their places
        val pagine = main.findViewById<ViewPager2>(R.id.view_pager_dashboard)
        assertEquals(2, pagine.adapter!!.itemCount)
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child; position 0 is the
        // first followed spot.
        val pagina = (pagine.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Levanto", testo(pagina, R.id.dashboard_nome_spot))
        // The expected values come from the parsed dashboard data held in MainActivity.datiDash,
        // so the test checks placement rather than fixed numbers.
        val previsione = MainActivity.datiDash!!.spot[0].meteo[0]
        assertEquals("Oggi", testo(pagina, R.id.table_view_spot_seguiti_oggi))
        assertEquals(previsione.onda_surfabile_min, testo(pagina, R.id.textview_ondamin_oggi))
        assertEquals(previsione.onda_surfabile_max, testo(pagina, R.id.textview_ondamax_oggi))
        // Only the max carries the unit suffix, so " mt" is stripped from it before the two are
        // compared as numbers.
        assertTrue(previsione.onda_surfabile_min.toDouble() <= previsione.onda_surfabile_max.removeSuffix(" mt").toDouble())
        // three days of conditions near the user
        assertEquals("Oggi", main.testo(R.id.table_view_condizioni_giorni_oggi))
        assertEquals("Domani", main.testo(R.id.table_view_condizioni_giorni_giorno1))
        assertTrue(main.testo(R.id.textview_condizioni_mare_giorno2).endsWith(" mt"))
        assertTrue(main.testo(R.id.textview_condizioni_periodo_oggi).endsWith(" sec"))
        // the latest three of the activities, newest first
        val attivita = main.findViewById<RecyclerView>(R.id.recycler_view_dashboard_attivita)
        // The archive holds more activities than this; the dashboard card shows three, and the
        // full list of nine appears in Fragment_dashboard_more.
        assertEquals(3, attivita.adapter!!.itemCount)
        assertTrue(testo(riga(attivita, 0), R.id.text_view_testo_attivita).contains("previsione"))
        // no school of his own: no school card; the bell is on
        assertEquals(View.GONE, main.findViewById<View>(R.id.dashboard_card_scuola_associata).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.image_button_notifica_dash).visibility)
        // The external token arrives with the dashboard answer and is stored in AppPreferences;
        // the school user below gets ext-2, which ends up in the synoptic map's address.
        assertEquals("ext-1", AppPreferences.external_token)
    }

    @Test
    fun senzaSpotSeguitiCompareIlTestoCheLoDice() {
        // Replacing the spots array with an empty one before the dashboard opens gives the empty
        // state.
        dashboardMarco().add("spots", JsonArray())
        val main = dashboard()
        assertEquals(0, main.findViewById<ViewPager2>(R.id.view_pager_dashboard).adapter!!.itemCount)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.textview_noresults_followed_spots_dashboard).visibility)
        assertTrue(main.testo(R.id.textview_noresults_followed_spots_dashboard).startsWith(main.getString(R.string.noresults_spotseguiti_dash)))
    }

    @Test
    fun ilBannerDelProfiloIncompletoSiChiudeENonTorna() {
        val main = dashboard()
        // With the profile questionnaire unanswered the banner shows 33%; the questionnaire test
        // sees it rise to 66% after answering.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.dashboard_complete).visibility)
        assertEquals("33%", main.testo(R.id.dashboard_percentuale))
        main.clic(R.id.dashboard_percentuale_close)
        assertEquals(View.GONE, main.findViewById<View>(R.id.dashboard_complete).visibility)
        // A second dashboard() opens a new activity, so the banner staying hidden there shows the
        // dismissal is remembered beyond one screen.
        assertEquals(View.GONE, dashboard().findViewById<View>(R.id.dashboard_complete).visibility)
    }

    @Test
    fun laCampanellaVieneSegnataComeVistaESiNasconde() {
        val main = dashboard()
        main.clic(R.id.image_button_notifica_dash)
        // The bell hides only after the server call, hence the wait rather than an immediate
        // check.
        aspetta("campanella nascosta") { main.findViewById<View>(R.id.image_button_notifica_dash).visibility == View.GONE }
        // The archive records the bell as seen with "0" in the dashboard's campanella field.
        assertEquals("0", testo(dashboardMarco(), "campanella"))
        assertEquals(View.GONE, dashboard().findViewById<View>(R.id.image_button_notifica_dash).visibility)
    }

    @Test
    fun mappaSinotticaSponsorESchedaDellaScuolaApronoLeLoroSchermate() {
        // Giulia runs school 101: her dashboard shows its card
        AppPreferences.uid = "12256e7670a534a6942836a612c1"
        // A non-empty school id makes the dashboard show the card of that school.
        AppPreferences.id_scuola = "101"
        val main = dashboard()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.dashboard_card_scuola_associata).visibility)
        assertTrue(main.testo(R.id.text_view_nome_scuola_associata).startsWith("Scuola Surf Varazze"))
        assertEquals("1 followers", main.testo(R.id.text_view_followers_scuola_associata))
        // Each pair is a button and the address, relative to server.indirizzo, that the info
        // screen must load; after each the test goes back and waits for the dashboard again.
        for ((id, url) in listOf(R.id.dashboard_btn_mappa_sinottica to "file/sinottica.html?mappa=europa&exttoken=ext-2",
                R.id.image_view_dashboard_ads to "file/sponsor.html?id=1")) {
            main.clic(id)
            aspetta("pagina $url") { main.corrente() is Fragment_profilo_info }
            assertEquals(server.indirizzo + url, (main.corrente() as Fragment_profilo_info).url)
            main.onBackPressed()
            aspetta("ritorno alla dashboard") { main.findViewById<View>(R.id.scroll_view_dash)?.visibility == View.VISIBLE }
        }
        // The school card opens the school screen, whose id must be the school set in
        // AppPreferences.
        main.clic(R.id.dashboard_card_scuola_associata)
        assertEquals("101", apertaLaScuola(main))
    }

    /**
     * The school screen the dashboard committed, by id. Its own answer belongs to the school routes: it is awaited
     * in the main queue and left unrun, so it reaches no later test.
     */
    private fun apertaLaScuola(main: MainActivity): String {
        // The school's name is filled only after its data is shown, so a non-empty name marks the
        // screen as ready.
        aspetta("scheda della scuola") { main.findViewById<TextView>(R.id.text_view_dettaglio_scuola_nome)?.text?.isNotEmpty() == true }
        return (main.corrente() as fragment_dettaglio_scuola).id
    }

    @Test
    fun tutteLeAttivitaElencateEOgniTipoApreLaSuaSchermata() {
        val main = dashboard()
        // Opens the full activity list; tocca reopens it after each back press.
        main.clic(R.id.textview_card_attivita_btn_mostratutte)
        // Activity type to the screen its row opens; type 2 is kept out and tapped last, since it
        // ends on the school screen that apertaLaScuola checks.
        val attese = mapOf(
            "1" to Fragment_dettaglio_spot::class.java, "3" to Fragment_commento_generico::class.java, "4" to Fragment_commento_segnalazione::class.java,
            "5" to Fragment_commento_previsione::class.java, "6" to Fragment_profilo_info::class.java)
        fun tocca(tipo: String) {
            val more = main.aperto<Fragment_dashboard_more>()
            val lista = more.requireView().findViewById<RecyclerView>(R.id.recycler_view_dashboard_more)
            // Nine is the number of activities for this user in the archive; waiting for all of
            // them keeps indexOfFirst from running on a half-filled list.
            aspetta("elenco delle attività") { lista.adapter?.itemCount == 9 }
            // The position is found by type in the adapter's own list, so the test does not depend
            // on the order of activities.
            val posizione = (lista.adapter as AttivitaAdapter).listaAttivita.indexOfFirst { it.tipo == tipo }
            riga(lista, posizione).findViewById<View>(R.id.layout_riga_attivita).performClick()
        }
        for ((tipo, schermata) in attese) {
            tocca(tipo)
            aspetta("schermata del tipo $tipo") { schermata.isInstance(main.corrente()) }
            main.onBackPressed()
        }
        // Visiting the five mapped types makes the app save five entries in
        // preferenze_comunicazioni; the check lists three of their ids.
        val preferenze = { server.archivio.tutti("preferenze_comunicazioni").map { testo(it, "id_comunicazione") } }
        aspetta("preferenze salvate") { preferenze().size == 5 }
        assertTrue(preferenze().containsAll(listOf("701", "703", "5-501")))
        tocca("2")
        assertEquals("102", apertaLaScuola(main))
    }

    @Test
    fun leImpostazioniSalvateUnitaNotificheEOrdineDegliSpotTornanoAllaRiapertura() {
        // A third followed spot, id 3, is added so that one can be removed while two remain to
        // reorder.
        dashboardMarco().getAsJsonArray("spots").add(JsonObject().apply { addProperty("id_spot", "3") })
        val main = dashboard()
        main.clic(R.id.image_button_dashboard_edit)
        var impostazioni = main.aperto<Fragment_dashboard_impostazioni>()
        val v = impostazioni.requireView()
        val lista = v.findViewById<RecyclerView>(R.id.recycler_view_settings_spot_seguiti)
        aspetta("spot seguiti") { lista.adapter?.itemCount == 3 }
        // The switches open in the state stored in the archive: post notifications on, comment
        // notifications off.
        assertTrue(v.findViewById<Switch>(R.id.switch_notifica_post_spot).isChecked)
        assertFalse(v.findViewById<Switch>(R.id.switch_notifica_commento_post).isChecked)
        v.findViewById<View>(R.id.onde_ft).performClick()
        // Units change as soon as the choice is tapped, before saving, because the buttons write
        // the static suffixes on MainActivity directly.
        assertEquals(" ft", MainActivity.umAltezza)
        v.findViewById<View>(R.id.temperatura_f).performClick()
        assertEquals(" °F", MainActivity.umTemperatura)
        v.findViewById<Switch>(R.id.switch_notifica_meteo_vicini).performClick()
        // Levanto dragged below Varazze, as ItemTouchHelper reports a drag
        val aiuto = (0 until lista.itemDecorationCount).map { lista.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // The callback is kept in ItemTouchHelper's private field mCallback, so it is read through
        // reflection.
        val trascina = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(aiuto) as ItemTouchHelper.Callback
        // onMove from position 0 to 1 is what the helper calls during a drag; it swaps the first
        // two spots in the settings list.
        trascina.onMove(lista, lista.findViewHolderForAdapterPosition(0)!!, lista.findViewHolderForAdapterPosition(1)!!)
        // Capo Mannu removed, after confirming
        riga(lista, 2).findViewById<View>(R.id.image_button_cancella_spot_settings).performClick()
        // The removal asks for confirmation in a dialog; the latest dialog shown is that one.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.button_confirm_dialog).performClick()
        // After the swap and the removal of spot 3 the list holds id 2 then id 1.
        assertEquals(listOf("Varazze - Il Muretto", "Levanto"), impostazioni.spotListSettings.map { it.nome_spot })
        v.findViewById<View>(R.id.button_impostazioni_dash_salva).performClick()
        // A successful save closes the settings fragment, so its removal marks the end of the
        // save.
        aspetta("impostazioni salvate") { !impostazioni.isAdded }
        // The stored order follows the list: Varazze (id 2) before Levanto (id 1).
        assertEquals(listOf("2", "1"), spotSalvati())
        val salvate = dashboardMarco().getAsJsonObject("settings")
        // Worked case: waves in feet gives onde "1", wind untouched stays "0", Fahrenheit gives
        // temp "1", the nearby-weather switch flipped gives "1", comments left off gives "0".
        assertEquals(listOf("1", "0", "1", "1", "0"), listOf("onde", "vento", "temp", "meteo_vicini", "commenti_post").map { testo(salvate, it) })
        // The wave unit is also stored on the user record, with its suffix.
        assertEquals(" ft", testo(server.archivio.utentePerUid(MARCO_UID)!!, "um_onde"))
        // the dashboard reloads in the new order and units
        val pagine = main.findViewById<ViewPager2>(R.id.view_pager_dashboard)
        // The dashboard reloads after saving; the first page must then show Varazze with heights
        // in feet.
        aspetta("dashboard ricaricata") {
            (pagine.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)?.itemView
                ?.let { testo(it, R.id.dashboard_nome_spot) == "Varazze - Il Muretto" && testo(it, R.id.textview_ondamax_oggi).endsWith(" ft") } == true
        }
        main.clic(R.id.image_button_dashboard_edit)
        impostazioni = main.aperto<Fragment_dashboard_impostazioni>()
        // settings turns non-null when the reopened screen has loaded; idling the main looper next
        // lets the list update that follows run before it is read.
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
        // A real 40×40 PNG in the cache, so the upload has bytes to send.
        foto.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        impostazioni.requireView().findViewById<View>(R.id.image_view_profilo_dettaglio_avatar).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.text_view_path_libreria).performClick()
        // The gallery dialog's library entry starts the pick for a result; the started intent is
        // taken from the shadow activity.
        val richiesta = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, richiesta.intent.action)
        // Delivers the file's uri back as the gallery's answer with RESULT_OK.
        shadowOf(main).receiveResult(richiesta.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(foto)))
        val marco = server.archivio.utentePerUid(MARCO_UID)!!
        // Picasso hands finished loads over in 200 ms batches, timed on the clock Robolectric holds
        aspetta("avatar caricato") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); testo(marco, "immagine").endsWith("avatar_00_01.jpg") }
        // The stored image path ends in /file/ followed by the file's name in the archive, which
        // must hold a non-empty upload.
        assertTrue(server.archivio.leggiFile(testo(marco, "immagine").substringAfterLast("/file/"))!!.isNotEmpty())
        // the dialog closes and the dashboard shows the uploaded avatar
        aspetta("dashboard con il nuovo avatar") { !impostazioni.isAdded && AppPreferences.avatar == testo(marco, "immagine").replace("{server}/", server.indirizzo) }
    }

    @Test
    fun leRisposteDelQuestionarioSonoSalvateERiproposte() {
        val main = dashboard()
        // Opens settings, waits for them, then opens the questionnaire from the complete-profile
        // row; used twice so the second opening shows the saved answers.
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
        // The save is confirmed by tipo_tavola turning to "1", the longboard choice.
        aspetta("questionario salvato") { testo(domande(), "tipo_tavola") == "1" }
        // Worked case: level "2" as stored, board "1" from longboard, "2" from the 5 to 10 choice,
        // weight and region as typed, and the usual spot Levanto kept.
        assertEquals(listOf("2", "1", "2", "72", "Liguria", "Levanto"),
            listOf("livello_surf", "tipo_tavola", "num_surf_mese", "peso", "localita_preferita", "spot_preferito").map { testo(domande(), it) })
        // Saving the questionnaire leaves the followed spots and their order as they were.
        assertEquals(listOf("1", "2"), spotSalvati())
        // closing the settings reloads the dashboard: the profile is more complete
        main.supportFragmentManager.fragments.filterIsInstance<Fragment_dashboard_impostazioni>().single()
            .requireView().findViewById<View>(R.id.image_view_fragment_dashboard_impostazioni_chiudi).performClick()
        // Closing the settings reloads the dashboard, and with more answers the banner moves from
        // 33% to 66%.
        aspetta("percentuale aggiornata") { main.testo(R.id.dashboard_percentuale) == "66%" }
        q = questionario().requireView()
        assertTrue(q.findViewById<RadioButton>(R.id.radio6_longboard).isChecked)
        assertTrue(q.findViewById<RadioButton>(R.id.radio7_5_10).isChecked)
        assertEquals("72", q.findViewById<EditText>(R.id.edit_text_peso).text.toString())
    }

    @Test
    fun ilQuestionarioSiChiudeSoloSeSalvatoEUnaRispostaADialogoChiusoNonCade() {
        val main = dashboard()
        main.clic(R.id.image_button_dashboard_edit)
        val impostazioni = main.aperto<Fragment_dashboard_impostazioni>()
        aspetta("impostazioni") { impostazioni.settings != null }
        shadowOf(Looper.getMainLooper()).idle()
        fun questionario(): Fragment_dashboard_impostazioni_profilo {
            impostazioni.requireView().findViewById<View>(R.id.layout_completa_profilo).performClick()
            return main.aperto()
        }
        fun salva(q: Fragment_dashboard_impostazioni_profilo, peso: String) {
            q.requireView().findViewById<EditText>(R.id.edit_text_peso).setText(peso)
            q.requireView().findViewById<View>(R.id.button_salva_impostazioni).performClick()
        }
        // closed before the answer: the answers kept are those sent
        synchronized(server.archivio) { questionario().let { salva(it, "74"); chiudi(it) } }
        risposta("setdashboardsetup")
        // The answers sent before closing are still stored, and the settings screen's copy is
        // updated too.
        assertEquals("74", testo(dashboardMarco().getAsJsonObject("questions"), "peso"))
        assertEquals("74", impostazioni.settings!!.questions.peso)
        // an error answer: the dialog stays open with the error, the answers as they were
        server.rotta("setdashboardsetup") { throw RuntimeException("x") }
        val q = questionario()
        salva(q, "80")
        aspetta("errore") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.request_error) }
        // On an error the dialog stays open and the settings keep the last saved weight.
        assertTrue(q.isAdded)
        assertEquals("74", impostazioni.settings!!.questions.peso)
        // and closed before it: nothing falls
        synchronized(server.archivio) { salva(q, "81"); chiudi(q) }
        // Three requests in all: the one saved then closed, the failed one, and the failed one
        // whose dialog was closed first.
        risposta("setdashboardsetup", 3)
    }

    /** Taps the first followed spot's name on the dashboard. */
    private fun apriSpotSeguito(main: MainActivity) {
        val pagine = main.findViewById<ViewPager2>(R.id.view_pager_dashboard)
        (pagine.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.dashboard_nome_spot).performClick()
    }

    @Test
    fun unoSpotSeguitoSiAggiungeDaiPreferitiNonDueVolteNeOltreCinque() {
        // One followed spot only, id 1, so adding a second one is possible.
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
            // The search list here shows the two favourite spots, and it must hold both before a
            // row is chosen by name.
            aspetta("spot preferiti") { lista.adapter?.itemCount == 2 }
            val i = (0 until 2).first { testo(riga(lista, it), R.id.text_view_nome_spot_cerca) == nome }
            riga(lista, i).findViewById<View>(R.id.layout_cerca_spot).performClick()
            // Choosing a spot closes the search screen.
            aspetta("scelta fatta") { !cerca.isAdded }
        }
        scegli("Varazze - Il Muretto")
        assertEquals(listOf("Levanto", "Varazze - Il Muretto"), impostazioni.spotListSettings.map { it.nome_spot })
        scegli("Levanto")
        // Picking Levanto again is refused with a toast and the list keeps two spots.
        assertEquals(main.getString(R.string.spot_already_selected), ShadowToast.getTextOfLatestToast())
        assertEquals(2, impostazioni.spotListSettings.size)
        // five saved spots: no more can be added
        impostazioni.requireView().findViewById<View>(R.id.image_view_fragment_dashboard_impostazioni_chiudi).performClick()
        // The settings are closed first, then the archive gets spots 1 to 5, so the reopened
        // settings load five.
        dashboardMarco().add("spots", JsonArray().apply { (1..5).forEach { n -> add(JsonObject().apply { addProperty("id_spot", "$n") }) } })
        main.clic(R.id.image_button_dashboard_edit)
        val piene = main.aperto<Fragment_dashboard_impostazioni>()
        aspetta("cinque spot") { piene.spotListSettings.size == 5 }
        piene.requireView().findViewById<View>(R.id.spot_da_visualizzare_add_button).performClick()
        // With five spots the add button only shows the limit toast.
        assertEquals(main.getString(R.string.maxium_spots_reached), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unaSegnalazioneCondivisaDallaDashboardVieneSalvataELoSpotSiApreSulleSegnalazioni() {
        val main = dashboard()
        main.clic(R.id.text_view_dashboard_sur_report)
        val cerca = main.aperto<Fragment_cerca_spot>()
        val lista = cerca.requireView().findViewById<RecyclerView>(R.id.recycler_view_cerca_spot)
        // Nearby places arrive from the server, so the test waits for at least one row.
        aspetta("luoghi vicini") { (lista.adapter?.itemCount ?: 0) > 0 }
        // nearest first: the spot, then the school on the same beach; a secret spot only for its owner
        assertEquals("Levanto", testo(riga(lista, 0), R.id.text_view_nome_spot_cerca))
        assertEquals("Levanto Surf Academy", testo(riga(lista, 1), R.id.text_view_nome_spot_cerca))
        riga(lista, 0).findViewById<View>(R.id.layout_cerca_spot).performClick()
        val editor = main.aperto<Fragment_aggiungi_segnalazione>()
        // The chosen row's spot id is passed to the report editor.
        assertEquals("1", editor.id_spot)
        val v = editor.requireView()
        // Setting isChecked directly flips the switches without going through a click.
        for (id in listOf(R.id.switch_altezza_onda_sopratesta, R.id.switch_affollamento_alto)) v.findViewById<Switch>(id).isChecked = true
        v.findViewById<View>(R.id.smile_4).performClick()
        v.findViewById<EditText>(R.id.edit_text_testo_segnalazione).setText("Onde sopratesta a Levanto")
        v.findViewById<View>(R.id.button_aggiungi_segnalazione).performClick()
        // The stored report must carry the typed text and the spot id.
        aspetta("segnalazione salvata") { server.archivio.tutti("segnalazioni").any { testo(it, "testo") == "Onde sopratesta a Levanto" && testo(it, "id_spot") == "1" } }
        aspetta("spot aperto") { main.corrente() is Fragment_dettaglio_spot }
        assertEquals("1", (main.corrente() as Fragment_dettaglio_spot).idSpot)
        // After saving, the spot opens on its reports tab; @After puts the preset back to
        // "generale".
        assertEquals("segnalazioni", Fragment_spot.presetDettaglioSpot)
    }

    @Test
    fun iLuoghiViciniAvvisanoDiUnaRispostaNonValidaENonCadonoSeChiusiPrima() {
        val main = dashboard()
        // an error page in place of the answer
        server.rotta("getrisorsevicine") { "<html>errore</html>" }
        main.clic(R.id.text_view_dashboard_sur_report)
        val cerca = main.aperto<Fragment_cerca_spot>()
        aspetta("errore") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.request_error) }
        cerca.requireView().findViewById<View>(R.id.button_chiudi_cerca_spot).performClick()
        // closed before the answer comes
        val richieste = { server.azioniRicevute.count { it == "getrisorsevicine" } }
        // The count before the second opening, so the wait below is for the new request.
        val prima = richieste()
        main.clic(R.id.text_view_dashboard_sur_report)
        // Transactions are run at once so the search screen exists and can be closed before its
        // answer.
        main.supportFragmentManager.executePendingTransactions()
        main.supportFragmentManager.fragments.filterIsInstance<Fragment_cerca_spot>().last().requireView().findViewById<View>(R.id.button_chiudi_cerca_spot).performClick()
        main.supportFragmentManager.executePendingTransactions()
        aspetta("richiesta") { richieste() > prima }
        // Gives the answer time to arrive, then runs everything queued on the main looper, so a
        // callback reaching the closed screen runs during the test.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun ilNomeDiUnoSpotSeguitoApreIlSuoDettaglioEIlDettaglioMeteoSetteGiorniOraPerOraEMaree() {
        val main = dashboard()
        // Set to another tab first, to show that opening a followed spot from the dashboard resets
        // it to "generale".
        Fragment_spot.presetDettaglioSpot = "bacheca"
        apriSpotSeguito(main)
        aspetta("dettaglio dello spot") { main.corrente() is Fragment_dettaglio_spot }
        assertEquals("1", (main.corrente() as Fragment_dettaglio_spot).idSpot)
        assertEquals("generale", Fragment_spot.presetDettaglioSpot)
        // The meteo button is in the general tab of the spot detail.
        main.aperto<Fragment_dettaglio_spot_generale>().requireView().findViewById<View>(R.id.button_dettaglio_meteo).performClick()
        val meteo = main.aperto<Fragment_dettaglio_meteo>().requireView()
        val giorni = listOf(R.id.giorno_1, R.id.giorno_2, R.id.giorno_3, R.id.giorno_4, R.id.giorno_5, R.id.giorno_6, R.id.giorno_7).map { meteo.findViewById<View>(it) }
        val tabella = { g: Int -> giorni[g].findViewById<TableLayout>(R.id.tableview_dettaglio_meteo_giorno_1) }
        // Seventeen rows are one heading row plus the hours 05 to 20, that is 20 − 5 + 1 = 16; 00
        // to 23 gives 24 + 1 = 25.
        aspetta("previsioni") { tabella(6).childCount == 17 }
        // The expected forecast comes from the same stub function, with the local time zone's
        // offset in whole hours (an offset of 7 200 000 ms gives "2").
        val atteso = dettaglioMeteo(server.archivio, stubs.server.Richiesta("", JsonObject().apply { addProperty("uid", MARCO_UID); addProperty("id_spot", "1"); addProperty("fuso_orario", (java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000).toString()) }, emptyMap()))
        val giorno = atteso.getAsJsonArray("meteo")[6].asJsonObject
        assertEquals(testo(giorno, "data"), testo(giorni[6], R.id.textview_dettaglio_meteo_giorno))
        // Row 1 is the first hour, so its first cell reads 05 in the default range.
        assertEquals("05", ((tabella(0).getChildAt(1) as android.widget.TableRow).getChildAt(0) as TextView).text.toString())
        assertEquals(testo(giorno.getAsJsonArray("maree")[0].asJsonObject, "orario"), testo(giorni[6], R.id.tableview_dati_maree_orario1))
        meteo.findViewById<View>(R.id.dettaglio_meteo_h00_23).performClick()
        aspetta("24 ore") { giorni.all { tabella(giorni.indexOf(it)).childCount == 25 } }
        meteo.findViewById<View>(R.id.dettaglio_meteo_h05_20).performClick()
        aspetta("dalle 5 alle 20") { giorni.all { tabella(giorni.indexOf(it)).childCount == 17 } }
    }

    @Test
    fun lOrarioSceltoPrimaDelleRispostaVieneMostratoEIlDettaglioMeteoChiusoPrimaNonCade() {
        val main = dashboard()
        apriSpotSeguito(main)
        val pulsante = main.aperto<Fragment_dettaglio_spot_generale>().requireView().findViewById<View>(R.id.button_dettaglio_meteo)
        fun meteo(): Fragment_dettaglio_meteo {
            pulsante.performClick()
            return main.aperto()
        }
        // 00-23 chosen before the forecast has arrived
        val meteo = synchronized(server.archivio) { meteo().also { it.requireView().findViewById<View>(R.id.dettaglio_meteo_h00_23).performClick() } }
        aspetta("24 ore") { meteo.requireView().findViewById<View>(R.id.giorno_1).findViewById<TableLayout>(R.id.tableview_dettaglio_meteo_giorno_1).childCount == 25 }
        chiudi(meteo)
        // closed before the forecast, or before an error answer, arrives
        synchronized(server.archivio) { chiudi(meteo()) }
        // Request 1 was for the screen above; request 2 is for the one closed at once.
        risposta("getdettaglimeteobyspotid", 2)
        server.rotta("getdettaglimeteobyspotid") { "<html>errore</html>" }
        // The third opening is answered with an HTML page and closed first.
        synchronized(server.archivio) { chiudi(meteo()) }
        risposta("getdettaglimeteobyspotid", 3)
        // shown, an answer that cannot be read is an error
        meteo()
        aspetta("errore") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.request_error) }
    }

    @Test
    fun loSpotSeguitoTrovatoAdAppFermaOUnaRispostaDiErroreNonApronoNulla() {
        val controllo = apri(MainActivity::class.java)
        val main = controllo.get()
        aspetta("la dashboard") { main.findViewById<View>(R.id.scroll_view_dash)?.visibility == View.VISIBLE }
        // the answer arrives while the app is in the background
        synchronized(server.archivio) {
            apriSpotSeguito(main)
            // The activity is paused and stopped before the spot's answer can be handled, so the
            // answer arrives while the app is in the background.
            controllo.pause().stop()
        }
        risposta("queryspot")
        controllo.start().resume()
        // After resuming, the screen is still the dashboard: the answer received while stopped
        // opened nothing.
        assertTrue(main.corrente() is Fragment_dashboard)
        server.rotta("queryspot") { throw RuntimeException("x") }
        apriSpotSeguito(main)
        risposta("queryspot", 2)
        // A failing queryspot also leaves the dashboard in place.
        assertTrue(main.corrente() is Fragment_dashboard)
    }

    @Test
    fun leMareeSiConfrontanoComeNumeriESenzaPrevisioniCompareIlTestoCheLoDice() {
        // tides where text and number order differ: 9.1 then 10.2 m is a rising tide
        server.rotta("getdettaglimeteobyspotid") { r ->
            dettaglioMeteo(server.archivio, r).apply {
                // The first day's two tides get heights 9.1 and 10.2; compared as text "10.2"
                // sorts before "9.1", as numbers it is the higher.
                getAsJsonArray("meteo")[0].asJsonObject.getAsJsonArray("maree").oggetti().zip(listOf("9.1", "10.2")).forEach { (m, h) -> m.addProperty("altezza", h) }
            }
        }
        val main = dashboard()
        apriSpotSeguito(main)
        val generale = main.aperto<Fragment_dettaglio_spot_generale>().requireView()
        generale.findViewById<View>(R.id.button_dettaglio_meteo).performClick()
        var meteo = main.aperto<Fragment_dettaglio_meteo>()
        val curva = meteo.requireView().findViewById<View>(R.id.giorno_1).findViewById<View>(R.id.imageview_sinusoide_maree)
        // Waits until the second tide reads 10.2, which shows the day is filled.
        aspetta("maree") { testo(meteo.requireView().findViewById(R.id.giorno_1), R.id.tableview_dati_maree_datomarea2).startsWith("10.2") }
        // The tide curve is drawn mirrored, with scaleX −1, for this rising order.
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
        // The dialog's progress bar hides when the saved alert has loaded.
        aspetta("allerta caricata") { allerta.findViewById<View>(R.id.progress_bar_notifica_previsione).visibility == View.GONE }
        for (id in listOf(R.id.switch_uno_due_notifica_previsione, R.id.switch_vento_16_30_notifica_previsione,
                R.id.switch_vento_offshore_notifica_previsione, R.id.switch_attiva_notifica_previsione))
            allerta.findViewById<Switch>(id).isChecked = true
        allerta.findViewById<ToggleButton>(R.id.button_N_mareggiata_ottimale).isChecked = true
        allerta.findViewById<ToggleButton>(R.id.button_SW_mareggiata_ottimale).isChecked = true
        allerta.findViewById<View>(R.id.button_attiva_notifica_previsione).performClick()
        // A saved active alert switches the bell's drawable to bell_icon_on.
        aspetta("campanella accesa") { shadowOf(campanella.drawable).createdFromResId == R.drawable.bell_icon_on }
        // single() also checks that one alert record exists for this spot, not one per save.
        val salvata = server.archivio.tutti("alert").single()
        // The two toggled directions, N and SW, set two of the eight slots in swell_dir; status
        // "1" is the active switch.
        assertEquals(listOf("1", "1", "1", "[1, 0, 0, 0, 0, 0, 1, 0]", "1"),
            listOf("onda_surfabile", "vento_speed", "vento_dir", "swell_dir", "status").map { testo(salvata, it) })
        campanella.performClick()
        allerta = main.aperto<Fragment_notifica_previsione>().requireView()
        // The SW toggle being on shows the saved alert has been applied to the reopened dialog.
        aspetta("allerta riproposta") { allerta.findViewById<ToggleButton>(R.id.button_SW_mareggiata_ottimale).isChecked }
        assertTrue(allerta.findViewById<Switch>(R.id.switch_uno_due_notifica_previsione).isChecked)
        assertTrue(allerta.findViewById<Switch>(R.id.switch_vento_offshore_notifica_previsione).isChecked)
        assertTrue(allerta.findViewById<Switch>(R.id.switch_attiva_notifica_previsione).isChecked)
        assertFalse(allerta.findViewById<ToggleButton>(R.id.button_S_mareggiata_ottimale).isChecked)
        // another choice in a group replaces the saved one
        allerta.findViewById<Switch>(R.id.switch_oltre_due_notifica_previsione).isChecked = true
        allerta.findViewById<Switch>(R.id.switch_vento_zero_sedici_notifica_previsione).isChecked = true
        allerta.findViewById<View>(R.id.button_attiva_notifica_previsione).performClick()
        // The record read earlier is the archive's live object, so its field changes once the
        // second save arrives.
        aspetta("salvata di nuovo") { testo(salvata, "vento_speed") != "1" }
        assertEquals(listOf("2", "0", "1"), listOf("onda_surfabile", "vento_speed", "vento_dir").map { testo(salvata, it) })
    }

    @Test
    fun lAllertaSiChiudeSoloSeSalvataEUnaRispostaADialogoChiusoNonCade() {
        val main = dashboard()
        apriSpotSeguito(main)
        val campanella = main.aperto<Fragment_dettaglio_spot_generale>().requireView().findViewById<ImageButton>(R.id.image_view_notifica_meteo)
        fun allerta(): Fragment_notifica_previsione {
            campanella.performClick()
            return main.aperto<Fragment_notifica_previsione>().also { a ->
                aspetta("allerta caricata") { a.view?.findViewById<View>(R.id.progress_bar_notifica_previsione)?.visibility != View.VISIBLE }
            }
        }
        fun salva(a: Fragment_notifica_previsione, attiva: Boolean) {
            a.requireView().findViewById<Switch>(R.id.switch_attiva_notifica_previsione).isChecked = attiva
            a.requireView().findViewById<View>(R.id.button_attiva_notifica_previsione).performClick()
        }
        // closed before its settings arrive
        synchronized(server.archivio) { campanella.performClick(); chiudi(main.aperto<Fragment_notifica_previsione>()) }
        risposta("getalertspot")
        // closed before the answer to a save: the bell shows what was saved
        var a = allerta()
        // Saved with the alert active and closed before the answer; the bell must still show the
        // saved state.
        synchronized(server.archivio) { salva(a, true); chiudi(a) }
        risposta("setalertspot")
        aspetta("campanella accesa") { shadowOf(campanella.drawable).createdFromResId == R.drawable.bell_icon_on }
        assertEquals("1", testo(server.archivio.tutti("alert").single(), "status"))
        // an error answer: the dialog stays open with the error, the bell as it was; closed before it, nothing falls
        server.rotta("setalertspot") { throw RuntimeException("x") }
        a = allerta()
        salva(a, false)
        // A failing save keeps the dialog open and the bell as it was.
        aspetta("errore") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.request_error) }
        assertTrue(a.isAdded)
        assertEquals(R.drawable.bell_icon_on, shadowOf(campanella.drawable).createdFromResId)
        synchronized(server.archivio) { salva(a, false); chiudi(a) }
        // Three saves in all: the one before closing, the failed one and the failed one closed
        // first.
        risposta("setalertspot", 3)
        // settings that cannot be read: the error while shown, nothing once closed
        server.rotta("getalertspot") { "<html>errore</html>" }
        // Clears the earlier error toast so the wait below sees a new one.
        ShadowToast.reset()
        campanella.performClick()
        chiudi(main.aperto<Fragment_notifica_previsione>().also { aspetta("errore di lettura") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.request_error) } })
        synchronized(server.archivio) { campanella.performClick(); chiudi(main.aperto<Fragment_notifica_previsione>()) }
        // Five requests in all: the first close, two openings before saving, and the two openings
        // here.
        risposta("getalertspot", 5)
    }

    @Test
    fun ilBordoRotondoHaLaStessaChiaveDiCachePerLoStessoAnello() {
        // Picasso caches a transformed image by the transformation's key
        assertEquals(CircleTransform(1, 10f).key(), CircleTransform(1, 10f).key())
        assertNotEquals(CircleTransform(1, 10f).key(), CircleTransform(0, 10f).key())
        assertNotEquals(CircleTransform(1, 10f).key(), CircleTransform(1, 6f).key())
    }
}
