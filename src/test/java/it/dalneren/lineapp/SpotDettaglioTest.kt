/*
 * Drives the spot detail screens of MainActivity under Robolectric against the stub server,
 * checking both what the views show and what the server's store (server.archivio) records. Each
 * test reaches the detail either through the spot list or by committing Fragment_dettaglio_spot
 * straight into the main frame, then waits for its general tab with generale() before touching any
 * view. Network answers arrive asynchronously, so the outcome of a click is awaited with aspetta
 * on a condition instead of being asserted at once. Fixed sleeps and main-looper idling appear
 * only where a late answer must land on a screen already left. Server state is seeded before a
 * screen opens, and routes are swapped through server.rotta to reach error branches.
 */
package it.dalneren.lineapp

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.ToggleButton
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.tabs.TabLayout
import it.dalneren.lineapp.Fragments.Fragment_dettaglio_spot
import it.dalneren.lineapp.Fragments.Fragment_dettaglio_spot_generale
import it.dalneren.lineapp.Fragments.Fragment_lista_utenti
import it.dalneren.lineapp.Fragments.Fragment_profilo_dettaglio_scuole_seguite
import it.dalneren.lineapp.Fragments.Fragment_profilo
import it.dalneren.lineapp.Fragments.Fragment_profilo_info
import it.dalneren.lineapp.Fragments.Fragment_seleziona_spot
import it.dalneren.lineapp.Fragments.Fragment_spot
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.Apri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.Archivio.Companion.testo
import stubs.server.Meteo
import stubs.server.contaCommenti
import stubs.server.piace
import stubs.server.seguito
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.TimeZone

/** A spot's detail: forecast, info, map, gallery, tabs, follow, followers, schools, home spot, webcam, directions,
 *  members of a secret spot; adding, editing and deleting a spot. */
@RunWith(RobolectricTestRunner::class)
class SpotDettaglioTest : ProvaSpot() {

    /** Opens the spot's detail as the lists and the map do, and waits for its general tab. */
    private fun dettaglio(id: String): Fragment_dettaglio_spot_generale {
        // Waiting until nomi() is non-empty means the spot section has its first answer before the
        // detail is committed over it.
        apriSpot()
        aspetta("lista") { nomi().isNotEmpty() }
        // The id picks the row of the store's spot table; for example "1" is Levanto, as the
        // forecast test below reads it back.
        Apri(main).commit(Fragment_dettaglio_spot(id), R.id.frame_layout_main)
        return generale()
    }

    /**
     * Looks up the child fragment in fragment_container_dettaglio_spot on each poll and accepts it
     * only once its view is attached to the window. A tab that is found but detached belongs to a
     * screen already left, and returning it would let a test read stale views.
     */
    private fun generale(): Fragment_dettaglio_spot_generale {
        var g: Fragment_dettaglio_spot_generale? = null
        aspetta("scheda generale") {
            g = main.supportFragmentManager.findFragmentById(R.id.fragment_container_dettaglio_spot) as? Fragment_dettaglio_spot_generale
            // the tab of a screen left behind stays added, with its view out of the window, until the new answer replaces it
            g?.view?.isAttachedToWindow == true
        }
        // g is non-null whenever the condition above held, which is what the !! relies on.
        return g!!
    }

    /**
     * Reads a TextView found by id through vista as a String, so assertions compare plain text
     * rather than CharSequence objects. The two-argument testo(obj, field) imported from the
     * Archivio companion is a different function, chosen by its argument list.
     */
    private fun testo(id: Int) = vista<TextView>(id).text.toString()

    @Test
    fun dettaglioDallaListaConPrevisioniInfoMappaGalleriaSegnalazioniEBacheca() {
        apriSpot()
        // Waiting with vicini fixes the row order, so the index of Levanto in that list is the
        // child position clicked next.
        aspettaLista("lista", vicini)
        val lista = vista<RecyclerView>(R.id.recycler_view_spots_tutti)
        // getChildAt takes the position in vicini, which matches only while every row up to
        // Levanto is laid out as a child; a row's meteo button opens that spot's detail.
        lista.getChildAt(vicini.indexOf("Levanto")).findViewById<View>(R.id.button_meteo_spot).performClick()
        val g = generale()
        // Name, region, follower count and features come from the stored record of spot 1.
        assertEquals("Levanto", testo(R.id.text_view_dettaglio_spot_nome))
        assertEquals("La Spezia, Liguria", testo(R.id.text_view_dettaglio_spot_regione))
        assertEquals("2 followers", testo(R.id.text_view_dettaglio_spot_numero_followers))
        assertEquals("Beach Break", testo(R.id.text_view_dettaglio_spot_spot))
        assertEquals("Destra e Sinistra", testo(R.id.text_view_dettaglio_spot_onda))
        // The difficulty is compared with the string resource rather than a literal, so the check
        // follows the locale.
        assertEquals(main.getString(R.string.intermediate), testo(R.id.text_view_dettaglio_spot_difficolta))

        // forecast: 7 days, 8 bands; picking 15:00 shows that band of the forecast source on the day's page
        val pagine = vista<ViewPager2>(R.id.view_pager_dettaglio_spot_generale)
        // Seven pages, one per forecast day; the band row below holds the eight three-hour slots
        // of a day.
        aspetta("previsioni") { pagine.adapter?.itemCount == 7 }
        val fasce = vista<RecyclerView>(R.id.recycler_view_ore_fasce_meteo)
        assertEquals(listOf("0:00", "3:00", "6:00", "9:00", "12:00", "15:00", "18:00", "21:00"), testi(R.id.text_view_fascia_ora, fasce))
        // Child 5 is the 15:00 band: 0, 3, 6, 9, 12, 15 gives index 5.
        fasce.getChildAt(5).findViewById<View>(R.id.text_view_fascia_ora).performClick()
        // Today is taken at the default zone's current offset in whole hours; for example
        // 7_200_000 ms gives UTC+2, and the integer division drops any half-hour part.
        val oggi = LocalDate.now(ZoneOffset.ofHours(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3_600_000))
        // Meteo.condizioni rebuilds the expected forecast for spot 1, today, hour 15 from the same
        // record the server answers with.
        val attesa = Meteo.condizioni(server.archivio.trova("spot", "id", "1")!!, oggi, 15)
        // Height is shown with the suffix " mt" and period with " sec"; element 0 of each text
        // list is the one checked.
        aspetta("fascia delle 15") { testi(R.id.text_view_altezza_onda, pagine).firstOrNull() == attesa.altezzaOnda.toString() + " mt" }
        assertEquals(attesa.periodo.toString() + " sec", testi(R.id.text_view_frequenza_onda, pagine)[0])

        // the map: centred on the spot, one marker there
        val finta = MappaFinta()
        // The fake map is handed to the tab's onMapReady directly, and MappaFinta records the
        // camera and markers it receives.
        g.onMapReady(finta.mappa)
        // Camera at the spot's coordinates with zoom 14, and exactly one visible marker at that
        // same point.
        assertEquals(LatLng(44.1695, 9.6105), finta.camera.target)
        assertEquals(14f, finta.camera.zoom)
        assertEquals(listOf(LatLng(44.1695, 9.6105)), finta.visibili().map { it.posizione })

        // gallery: the photo of the post and that of the report
        aspetta("galleria") { vista<RecyclerView>(R.id.recycler_view_gallery_spot).adapter?.itemCount == 2 }

        // Tab 1 is the reports tab and tab 2 the board; each list is looked up only after its tab
        // is selected.
        vista<TabLayout>(R.id.tab_dettgalio_spot_fragment).getTabAt(1)!!.select()
        aspetta("segnalazioni") { testi(R.id.text_view_testo_segnalazione, vista(R.id.recycler_view_segnalazioni_spot)) == listOf("Mare formato, un metro abbondante, vento debole da terra.") }
        vista<TabLayout>(R.id.tab_dettgalio_spot_fragment).getTabAt(2)!!.select()
        aspetta("bacheca") { testi(R.id.text_view_testo_bacheca_spot, vista(R.id.recycler_view_bacheca_spot)) == listOf("Bella sessione stamattina a Levanto, onde pulite!") }
    }

    @Test
    fun loSpotArrivatoConLAppInSecondoPianoSiVedeAlRitornoELasciatoPrimaNonFaCadereLApp() {
        // The controller is kept so the activity can later be paused, stopped and restarted.
        val app = apri(MainActivity::class.java)
        main = app.get()
        // Selecting the spot item in the bottom navigation opens the spot section without the
        // apriSpot helper.
        main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.navigazione_main).selectedItemId = R.id.navigazione_spot
        aspetta("lista") { nomi().isNotEmpty() }
        // left with Back before its answer: the answer finds no screen to fill
        val ancora = server.azioniRicevute.size
        Apri(main).commit(Fragment_dettaglio_spot("2"), R.id.frame_layout_main)
        // executePendingTransactions makes the commit happen before the pop, so the detail really
        // starts its request and is then removed.
        main.supportFragmentManager.executePendingTransactions()
        main.supportFragmentManager.popBackStackImmediate()
        aspetta("spot lasciato") { server.azioniRicevute.drop(ancora).contains("queryspot") }
        // The sleep leaves time for the answer, and idling the main looper delivers it while no
        // detail screen exists; the test continues only if that delivery does not crash.
        Thread.sleep(300)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        // A second marker, so the next wait looks only at the request for spot 1.
        val prima = server.azioniRicevute.size
        Apri(main).commit(Fragment_dettaglio_spot("1"), R.id.frame_layout_main)
        main.supportFragmentManager.executePendingTransactions()
        // pause().stop() takes the activity out of the foreground before the answer, so it arrives
        // while the activity is stopped.
        app.pause().stop()
        aspetta("spot") { server.azioniRicevute.drop(prima).contains("queryspot") }
        Thread.sleep(300)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        // After start and resume, the general tab must be attached and show Levanto, the spot
        // requested while stopped.
        app.start().resume()
        generale()
        assertEquals("Levanto", testo(R.id.text_view_dettaglio_spot_nome))
    }

    @Test
    fun seguireDalDettaglioCambiaPulsanteEConteggio() {
        // Capo Mannu is not followed: the server says "0"
        dettaglio("3")
        // The label changes only after the server answers, which is why each toggle is awaited.
        val segui = vista<Button>(R.id.button_dettaglio_spot_segui)
        assertEquals("Follow", segui.text)
        segui.performClick()
        aspetta("seguito") { segui.text == "Following" }
        // The count goes from 0 to 1 on follow and back to 0 on unfollow, checked together with
        // the store's follow record for MARCO_UID.
        assertEquals("1 followers", testo(R.id.text_view_dettaglio_spot_numero_followers))
        assertTrue(server.archivio.seguito(MARCO_UID, "spot", "3"))
        segui.performClick()
        aspetta("non più seguito") { segui.text == "Follow" }
        assertEquals("0 followers", testo(R.id.text_view_dettaglio_spot_numero_followers))
        assertFalse(server.archivio.seguito(MARCO_UID, "spot", "3"))
    }

    @Test
    fun followersScuoleHomeSpotWebcamEIndicazioni() {
        // Giulia runs school 101, whose home spot is Varazze, and here owns the spot too
        AppPreferences.uid = "12256e7670a534a6942836a612c1"
        AppPreferences.id_scuola = "101"
        val varazze = server.archivio.trova("spot", "id", "2")!!
        // Owner and webcam are added to Varazze (spot 2) before the list loads; "{server}" in a
        // stored path is resolved against the server address, as the webcam check below shows.
        varazze.addProperty("id_utente_owner", "2")
        varazze.addProperty("webcam", "{server}/file/webcam.html")
        apriSpot()
        aspetta("lista") { nomi().contains("Varazze - Il Muretto") }
        // The row is picked by the index of its name in nomi(), so the list order does not matter.
        vista<RecyclerView>(R.id.recycler_view_spots_tutti).getChildAt(nomi().indexOf("Varazze - Il Muretto")).findViewById<View>(R.id.button_meteo_spot).performClick()
        generale()

        // Tapping the follower count opens Fragment_lista_utenti in the main frame with tipo 3;
        // sorted() makes the name check independent of server order.
        vista<View>(R.id.text_view_dettaglio_spot_numero_followers).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val follower = main.supportFragmentManager.findFragmentById(R.id.frame_layout_main) as Fragment_lista_utenti
        assertEquals(3, follower.tipo)
        aspetta("followers") { testi(R.id.text_view_nominativo_utente_seguito, follower.requireView()).sorted() == listOf("Giulia Bianchi", "Marco Rossi") }
        // Each popBackStackImmediate returns to the detail, and generale() waits for its tab to be
        // reattached before the next tap.
        main.supportFragmentManager.popBackStackImmediate()
        generale()

        // The schools area opens the followed-schools screen, which holds only school 101.
        vista<View>(R.id.layout_scuole_associate).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val scuole = main.supportFragmentManager.findFragmentById(R.id.frame_layout_main) as Fragment_profilo_dettaglio_scuole_seguite
        assertEquals(listOf("101"), scuole.scuoleSeguite.map { it.id })
        main.supportFragmentManager.popBackStackImmediate()
        generale()

        val casa = vista<ImageButton>(R.id.image_button_home_spot)
        // The icon starts selected because school 101's home spot is this spot.
        assertEquals(R.drawable.homespot_icon_sel, shadowOf(casa.drawable).createdFromResId)
        // Each tap toggles: the first removes the home spot in the store and swaps the icon to
        // map_target, the second writes 2 back.
        casa.performClick()
        aspetta("non più home spot") { testo(server.archivio.trova("scuole", "id", "101")!!, "id_home_spot") == "" }
        aspetta("icona") { shadowOf(casa.drawable).createdFromResId == R.drawable.map_target }
        casa.performClick()
        aspetta("di nuovo home spot") { testo(server.archivio.trova("scuole", "id", "101")!!, "id_home_spot") == "2" }

        // directions: only when the maps app is there to take them
        val navigatore = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=44.3569,8.5765")).setPackage("com.google.android.apps.maps")
        // Drains every intent started so far, so the next nextStartedActivity shows only what the
        // directions tap starts.
        while (shadowOf(main).nextStartedActivity != null) Unit   // the location permission asked at start
        vista<View>(R.id.text_view_indicazioni_stradali_spot).performClick()
        // With nothing resolving the navigation intent, the tap starts no activity.
        assertNull(shadowOf(main).nextStartedActivity)
        // Registering a resolver for the maps package makes the same intent resolvable, so the
        // second tap starts it.
        shadowOf(main.packageManager).addResolveInfoForIntent(navigatore, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.google.android.apps.maps"; name = "Navigatore" }
        })
        vista<View>(R.id.text_view_indicazioni_stradali_spot).performClick()
        val avviata = shadowOf(main).nextStartedActivity
        // The started intent carries the same navigation URI built above and is bound to the maps
        // package.
        assertEquals(navigatore.data, avviata.data)
        assertEquals("com.google.android.apps.maps", avviata.`package`)

        // The live cam opens Fragment_profilo_info, whose url is the stored webcam path with its
        // placeholder resolved against server.indirizzo.
        vista<View>(R.id.live_cam_icon).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val web = main.supportFragmentManager.findFragmentById(R.id.frame_layout_main) as Fragment_profilo_info
        assertEquals(server.indirizzo + "file/webcam.html", web.url)

        // back, then from the followers list another section opens
        main.supportFragmentManager.popBackStackImmediate()
        generale()
        vista<View>(R.id.text_view_dettaglio_spot_numero_followers).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Selecting the profile item while the followers list is on top must bring
        // Fragment_profilo into the main frame.
        vista<BottomNavigationView>(R.id.navigazione_main).selectedItemId = R.id.navigazione_profilo
        aspetta("profilo dai follower") { main.supportFragmentManager.findFragmentById(R.id.frame_layout_main) is Fragment_profilo }
    }

    @Test
    fun aggiungereUnUtenteAlloSpotSegretoLoRegistraEContaUnFollowerInPiu() {
        // Spot 6 starts with no followers; adding a member is expected to make that member a
        // follower too.
        dettaglio("6")
        assertEquals("0 followers", testo(R.id.text_view_dettaglio_spot_numero_followers))
        vista<View>(R.id.image_button_add_user_sercret_spot).performClick()
        // The dialog is found by its tag; the search runs through onEditorAction with
        // IME_ACTION_SEARCH.
        val cerca = dialogo("add_utente_spot_Segreto")
        cerca.findViewById<EditText>(R.id.ricerca).setText("Sara")
        cerca.findViewById<EditText>(R.id.ricerca).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val risultati = cerca.findViewById<RecyclerView>(R.id.recycler_view_cerca_utente)
        aspetta("Sara trovata") { testi(R.id.text_view_nominativo_utente_seguito, risultati) == listOf("Sara Neri") }
        // Adding the found user writes a membri_spot row with user id 4 for spot 6, raises the
        // shown count to 1 and records a follow for that user's uid.
        risultati.getChildAt(0).findViewById<View>(R.id.image_button_add_utente).performClick()
        aspetta("membro registrato") { server.archivio.filtra("membri_spot", "id_spot", "6").map { testo(it, "id_utente") } == listOf("4") }
        aspetta("un follower in più") { testo(R.id.text_view_dettaglio_spot_numero_followers) == "1 followers" }
        assertTrue(server.archivio.seguito("ed271ff61a713025bf93138ecd87", "spot", "6"))
    }

    @Test
    fun aggiungereModificareECancellareUnoSpot() {
        apriSpot()
        aspettaLista("lista", vicini)
        vista<View>(R.id.button_aggiungi_spot).performClick()
        // Idling the main looper lets the sheet appear before getLatestDialog reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // the sheet offers "Spot"
        val voce = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text_view_add_scuola)
        assertEquals("Spot", voce.text)
        voce.performClick()
        val form = dialogo()
        form.findViewById<EditText>(R.id.edit_text_nome_spot).setText("Punta Nuova")
        // confirmed before the map has loaded: no position yet
        form.findViewById<View>(R.id.edit_text_sel_posizione).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        main.supportFragmentManager.fragments.filterIsInstance<Fragment_seleziona_spot>().single().requireView().findViewById<View>(R.id.button_seleziona_spot).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("", form.findViewById<TextView>(R.id.edit_text_sel_posizione).text.toString())
        // the position is picked on the map: the user pans there and confirms
        form.findViewById<View>(R.id.edit_text_sel_posizione).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The picker's private callback field is read by reflection so the fake map can be handed
        // to it; the camera then starts at 44.4, 8.9.
        val selezione = main.supportFragmentManager.fragments.filterIsInstance<Fragment_seleziona_spot>().single()
        val finta = MappaFinta()
        (Fragment_seleziona_spot::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(selezione) as OnMapReadyCallback).onMapReady(finta.mappa)
        assertEquals(LatLng(44.4, 8.9), finta.camera.target)
        // Moving the fake camera to 44.25, 9.4 and confirming writes the target into the form as
        // "lat, lng".
        finta.sposta(LatLng(44.25, 9.4), 12f)
        selezione.requireView().findViewById<View>(R.id.button_seleziona_spot).performClick()
        assertEquals("44.25, 9.4", form.findViewById<TextView>(R.id.edit_text_sel_posizione).text.toString())
        // Each switch or toggle maps to a stored field checked after the save: point break, rock
        // and sand bottoms, SW swell, N wind, left wave, advanced level.
        form.findViewById<Switch>(R.id.switch_point_break2).isChecked = true
        form.findViewById<Switch>(R.id.switch_fondale_roccia2).isChecked = true
        form.findViewById<Switch>(R.id.switch_fondale_sabbia2).isChecked = true
        form.findViewById<ToggleButton>(R.id.button_SW_mareggiata_ottimale).isChecked = true
        form.findViewById<ToggleButton>(R.id.button_N_vento_ottimale).isChecked = true
        form.findViewById<Switch>(R.id.switch_onda_sinistra).isChecked = true
        form.findViewById<Switch>(R.id.switch_difficolta_avanzato).isChecked = true
        // no connection: the form is back, with the request error
        System.setProperty("lineapp.server", "http://127.0.0.1:9/")
        form.findViewById<Button>(R.id.button_aggiungi_spot).performClick()
        aspetta("errore") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == main.getString(R.string.request_error) }
        // After the failure the wait overlay is hidden and the submit enabled again, so the same
        // form can be sent once more.
        assertEquals(View.GONE, form.findViewById<View>(R.id.layout_please_wait).visibility)
        assertTrue(form.findViewById<Button>(R.id.button_aggiungi_spot).isEnabled)
        // Restoring the address lets the second click reach the stub server with the same inputs.
        System.setProperty("lineapp.server", server.indirizzo)
        form.findViewById<Button>(R.id.button_aggiungi_spot).performClick()

        // stored, and opened
        aspetta("spot salvato") { server.archivio.trova("spot", "nome", "Punta Nuova") != null }
        val nuovo = server.archivio.trova("spot", "nome", "Punta Nuova")!!
        // The stored record field by field: bottom types joined by a comma, the advanced switch
        // stored as experience_id 3, is_locked 0 and owner 1.
        assertEquals(listOf("44.25", "9.4", "Point Break", "Roccia,Sabbia", "SW", "N", "Sinistra", "3", "0", "1", "Liguria"),
            listOf("latitudine", "longitudine", "tipologia", "bottom_types", "dir_mareggiata", "dir_vento", "tipo_onda", "experience_id", "is_locked", "id_utente_owner", "region").map { testo(nuovo, it) })
        // The new spot's detail is open after saving, with its name shown.
        generale()
        assertEquals("Punta Nuova", testo(R.id.text_view_dettaglio_spot_nome))

        // edit: only the name; the rest goes back as it was
        vista<View>(R.id.button_edit_dettaglio_spot).performClick()
        // The edit dialog is prefilled, as the left-wave switch shows; only the name changes, and
        // every other field must be sent back with its old value.
        val modifica = dialogo()
        assertTrue(modifica.findViewById<Switch>(R.id.switch_onda_sinistra).isChecked)
        modifica.findViewById<EditText>(R.id.edit_text_nome_spot).setText("Punta Vecchia")
        modifica.findViewById<Button>(R.id.button_aggiungi_spot).performClick()
        aspetta("modifica salvata") { testo(nuovo, "nome") == "Punta Vecchia" }
        assertEquals(listOf("Point Break", "Roccia,Sabbia", "SW", "N", "Sinistra", "3"),
            listOf("tipologia", "bottom_types", "dir_mareggiata", "dir_vento", "tipo_onda", "experience_id").map { testo(nuovo, it) })
        // generale() is called on each poll because the detail may be rebuilt after the edit,
        // leaving an earlier reference detached.
        aspetta("dettaglio aggiornato") { generale().view?.findViewById<TextView>(R.id.text_view_dettaglio_spot_nome)?.text == "Punta Vecchia" }

        // delete, confirmed: gone from the store and from the list shown next
        vista<View>(R.id.button_edit_dettaglio_spot).performClick()
        dialogo().findViewById<Button>(R.id.button_cancella_spot).performClick()
        val conferma = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        conferma.findViewById<Button>(R.id.button_confirm_dialog).performClick()
        assertFalse(conferma.isShowing)
        // The record's id is read from the kept object; after removal the main frame returns to
        // Fragment_spot with the list as it was, vicini.
        aspetta("spot cancellato") { server.archivio.trova("spot", "id", testo(nuovo, "id")) == null }
        aspetta("di nuovo la lista") { main.supportFragmentManager.findFragmentById(R.id.frame_layout_main) is Fragment_spot && nomi() == vicini }
    }

    @Test
    fun segnalazioneEPostDalPiuCompaionoNelleLoroSchede() {
        dettaglio("1")
        vista<View>(R.id.button_aggiungi_dettaglio_spot).performClick()
        val foglio = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        // On spot 1 the add sheet hides the forecast entry; the report entry opens the report
        // form.
        assertEquals(View.GONE, foglio.findViewById<View>(R.id.text_view_add_previsione).visibility)
        foglio.findViewById<View>(R.id.text_view_add_segnalazione).performClick()
        val segnalazione = dialogo()
        segnalazione.findViewById<EditText>(R.id.edit_text_testo_segnalazione).setText("Onde perfette adesso")
        // Height, crowd and a face button are set before sending.
        segnalazione.findViewById<Switch>(R.id.switch_altezza_onda_busto).isChecked = true
        segnalazione.findViewById<Switch>(R.id.switch_affollamento_poco).isChecked = true
        segnalazione.findViewById<View>(R.id.smile_3).performClick()
        segnalazione.findViewById<View>(R.id.button_aggiungi_segnalazione).performClick()
        // main.findViewById can return null while the tab changes, so the safe call is compared
        // with true.
        aspetta("nelle segnalazioni") {
            main.findViewById<RecyclerView>(R.id.recycler_view_segnalazioni_spot)?.let { testi(R.id.text_view_testo_segnalazione, it).contains("Onde perfette adesso") } == true
        }
        // Sending a report switches the detail to tab 1.
        assertEquals(1, vista<TabLayout>(R.id.tab_dettgalio_spot_fragment).selectedTabPosition)

        vista<View>(R.id.button_aggiungi_dettaglio_spot).performClick()
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.text_view_add_post).performClick()
        val post = dialogo()
        post.findViewById<EditText>(R.id.edit_text_testo_post).setText("Chi viene domani?")
        // Likewise, a post lands on the board and the detail switches to tab 2.
        post.findViewById<View>(R.id.button_aggiungi_post).performClick()
        aspetta("in bacheca") {
            main.findViewById<RecyclerView>(R.id.recycler_view_bacheca_spot)?.let { testi(R.id.text_view_testo_bacheca_spot, it).contains("Chi viene domani?") } == true
        }
        assertEquals(2, vista<TabLayout>(R.id.tab_dettgalio_spot_fragment).selectedTabPosition)
    }

    @Test
    fun visoreDiUnaSegnalazioneConLikeCondivisioneECommenti() {
        dettaglio("1")
        // the gallery, newest first: the report's photo
        val galleria = vista<RecyclerView>(R.id.recycler_view_gallery_spot)
        aspetta("galleria") { galleria.adapter?.itemCount == 2 }
        testi(0, galleria)
        // Child 0 of the gallery is the report's photo, and tapping it opens the viewer.
        galleria.getChildAt(0).findViewById<View>(R.id.image_view_spot_gallery).performClick()
        val visore = dialogo()
        // Author, surf level between bullets and a comment count of 1 come from the stored report.
        assertEquals("Giulia Bianchi", visore.findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immagine_nome).text)
        assertEquals("● Surf Lv 2 ●", visore.findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immagine_livello_surf).text)
        assertEquals("1", visore.findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immagine_numero_commenti).text)
        val grande = visore.findViewById<View>(R.id.image_view_dettaglio_spot_mostra_immagine_grande)
        // The large image is visible once the report detail request has been sent.
        aspetta("foto mostrata") { grande.visibility == View.VISIBLE && server.azioniRicevute.contains("getsegnalazionedettaglio") }
        // A single photo shows no thumbnails and no video view.
        assertEquals(View.GONE, visore.findViewById<View>(R.id.image_view_thumb1_gallery).visibility)
        assertEquals(View.GONE, visore.findViewById<View>(R.id.video_view_dettaglio_spot_mostra_video).visibility)

        // the share sheet: the image, then the text
        attendi("foto caricata") { (grande as ImageView).drawable != null }
        // Opens the share sheet, picks one entry and returns the intent the chooser wraps in
        // EXTRA_INTENT; each call consumes one started activity.
        fun condividi(voce: Int): Intent {
            visore.findViewById<View>(R.id.image_view_share_immagine_gallery).performClick()
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(voce).performClick()
            return shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        }
        // FileProvider keeps its roots across tests, each of which has its own folders
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The provider is created with the app's authority and grants enabled after the cache is
        // emptied, so it resolves paths in this test's folders.
        org.robolectric.Robolectric.buildContentProvider(androidx.core.content.FileProvider::class.java)
            .create(android.content.pm.ProviderInfo().apply { authority = "it.dalneren.lineapp.Fragments.fileprovider"; grantUriPermissions = true })
        // The image share sends a content URI of that provider with a read grant, and reading it
        // through the resolver gives a non-empty file.
        val immagine = condividi(R.id.text_view_condividi_immagine)
        assertEquals("image/jpg", immagine.type)
        // the receiving app reads it through the app's provider, with a read grant
        val uri = immagine.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://it.dalneren.lineapp.Fragments.fileprovider", uri.scheme + "://" + uri.authority)
        assertTrue(immagine.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(main.contentResolver.openInputStream(uri)!!.readBytes().isNotEmpty())
        // The text share carries the report's text.
        assertEquals("Mare formato, un metro abbondante, vento debole da terra.", condividi(R.id.text_view_condividi_post).getStringExtra(Intent.EXTRA_TEXT))

        // Marco likes this report: the viewer takes the like away
        val shaka = visore.findViewById<ImageButton>(R.id.image_view_dettaglio_spotMostra_immagine_shaka_segui)
        // The shaka starts selected because MARCO_UID likes report 401 in the store; a tap removes
        // the like in the store and swaps the icon.
        assertEquals(R.drawable.shaka_post_sel, shadowOf(shaka.drawable).createdFromResId)
        shaka.performClick()
        aspetta("like tolto") { shadowOf(shaka.drawable).createdFromResId == R.drawable.shaka_post }
        assertFalse(server.archivio.piace(MARCO_UID, "segnalazione", "401"))

        // the comments: a like from there asks for the wished state
        visore.findViewById<View>(R.id.image_view_dettgalio_spot_mostra_immagine_commenti).performClick()
        val commenti = dialogo()
        val lista = commenti.findViewById<RecyclerView>(R.id.recycler_view_commenti_gallery)
        aspetta("commenti") { testi(R.id.text_view_testo_commento, lista) == listOf("Grazie, arrivo!") }
        // The comments dialog's icon starts from the unliked state left above, so one tap selects
        // it and records the like again.
        val shakaCommenti = commenti.findViewById<ImageButton>(R.id.image_view_fragment_commento_foto_shaka)
        shakaCommenti.performClick()
        aspetta("like dai commenti") { shadowOf(shakaCommenti.drawable).createdFromResId == R.drawable.shaka_post_sel }
        assertTrue(server.archivio.piace(MARCO_UID, "segnalazione", "401"))

        val campo = commenti.findViewById<EditText>(R.id.edit_text_testo_commento_gallery)
        // The new comment is appended after the existing one, and the store counts 2 comments for
        // report 401.
        campo.requestFocus()
        campo.setText("Ci sono anch'io")
        commenti.findViewById<View>(R.id.button_invia_commento_gallery).performClick()
        aspetta("commento aggiunto") { testi(R.id.text_view_testo_commento, lista) == listOf("Grazie, arrivo!", "Ci sono anch'io") }
        assertEquals(2, server.archivio.contaCommenti("segnalazione", "401"))

        // Marco's own comment offers the edit button
        assertEquals(View.VISIBLE, lista.getChildAt(0).findViewById<View>(R.id.image_view_modifica_commento).visibility)
        lista.getChildAt(0).findViewById<View>(R.id.image_view_modifica_commento).performClick()
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.text_view_modifica_commento).performClick()
        assertEquals("Grazie, arrivo!", campo.text.toString())
        campo.setText("Grazie, arrivo alle 10!")
        commenti.findViewById<View>(R.id.button_invia_commento_gallery).performClick()
        aspetta("commento modificato") { testo(server.archivio.trova("commenti", "id_comments", "602")!!, "testo") == "Grazie, arrivo alle 10!" }
        aspetta("lista aggiornata") { testi(R.id.text_view_testo_commento, lista) == listOf("Grazie, arrivo alle 10!", "Ci sono anch'io") }

        // Delete asks through an AlertDialog; its positive button removes comment 602 from the
        // store and from the list.
        lista.getChildAt(0).findViewById<View>(R.id.image_view_modifica_commento).performClick()
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.text_view_cancella_commento).performClick()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        aspetta("commento cancellato") { server.archivio.trova("commenti", "id_comments", "602") == null }
        aspetta("tolto dalla lista") { testi(R.id.text_view_testo_commento, lista) == listOf("Ci sono anch'io") }

        // refused by the server: the user is told, the comment stays
        server.rotta("modcommentosegnalazione") { throw RuntimeException("x") }
        server.rotta("delcommentosegnalazione") { throw RuntimeException("x") }
        lista.getChildAt(0).findViewById<View>(R.id.image_view_modifica_commento).performClick()
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.text_view_modifica_commento).performClick()
        campo.setText("Ci sono anch'io, alle 10")
        commenti.findViewById<View>(R.id.button_invia_commento_gallery).performClick()
        aspetta("modifica rifiutata") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "Errore!" }
        // Resetting toasts makes the next wait see only a toast raised by the delete.
        org.robolectric.shadows.ShadowToast.reset()
        lista.getChildAt(0).findViewById<View>(R.id.image_view_modifica_commento).performClick()
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById<View>(R.id.text_view_cancella_commento).performClick()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        aspetta("cancellazione rifiutata") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "Errore!" }
        // After both refusals the list still holds the comment with its old text.
        assertEquals(listOf("Ci sono anch'io"), testi(R.id.text_view_testo_commento, lista))
        commenti.findViewById<View>(R.id.image_view_fragment_commento_foto_chiudi).performClick()
        // After closing, the viewer's count reads 1, matching the like given from the comments.
        assertEquals("1", visore.findViewById<TextView>(R.id.text_view_dettaglio_spot_mostra_immagine_numero_seguiti).text)

        // the report deleted meanwhile: its comments open empty
        server.archivio.rimuovi("segnalazioni", "id_segnalazione", "401")
        visore.findViewById<View>(R.id.image_view_dettgalio_spot_mostra_immagine_commenti).performClick()
        val vuota = dialogo().findViewById<RecyclerView>(R.id.recycler_view_commenti_gallery)
        aspetta("nessun commento") { vuota.adapter?.itemCount == 0 }
    }

    @Test
    fun visoreDiUnPostConDueFotoChiusoPrimaDellaRispostaECommentiNonCaricati() {
        // A second image is added to post 301 and its comments route made to fail before the
        // detail loads, so the gallery holds three items.
        server.archivio.trova("post", "id", "301")!!.getAsJsonArray("immagine").add("{server}/file/avatar_giulia.png")
        server.rotta("getbachecaspotcommenti") { throw RuntimeException("x") }
        dettaglio("1")
        val galleria = vista<RecyclerView>(R.id.recycler_view_gallery_spot)
        aspetta("galleria") { galleria.adapter?.itemCount == 3 }
        testi(0, galleria)
        // Child 1 is a photo of the post.
        val foto = galleria.getChildAt(1).findViewById<View>(R.id.image_view_spot_gallery)
        // closed before its answer comes
        val richieste = { server.azioniRicevute.count { it == "getbachecaspotdettaglio" } }
        val prima = richieste()
        // The viewer, tagged "signature", is closed right after opening; the sleep lets its answer
        // arrive after it is gone.
        foto.performClick()
        main.supportFragmentManager.executePendingTransactions()
        main.supportFragmentManager.findFragmentByTag("signature")!!.requireView().findViewById<View>(R.id.image_view_dettaglio_spot_chiudi_fragment_mostra_immagine).performClick()
        main.supportFragmentManager.executePendingTransactions()
        aspetta("richiesta") { richieste() > prima }
        Thread.sleep(300)

        // the post's two photos: the first shown, two thumbnails
        foto.performClick()
        val visore = dialogo()
        attendi("foto mostrata") { visore.findViewById<ImageView>(R.id.image_view_dettaglio_spot_mostra_immagine_grande).drawable != null }
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE),
            listOf(R.id.image_view_thumb1_gallery, R.id.image_view_thumb2_gallery, R.id.image_view_thumb3_gallery).map { visore.findViewById<View>(it).visibility })

        // its comments did not load: one sent shows with the others
        visore.findViewById<View>(R.id.image_view_dettgalio_spot_mostra_immagine_commenti).performClick()
        val commenti = dialogo()
        aspetta("caricamento fallito") { server.azioniRicevute.contains("getbachecaspotcommenti") }
        commenti.findViewById<EditText>(R.id.edit_text_testo_commento_gallery).setText("Ci sono anch'io")
        commenti.findViewById<View>(R.id.button_invia_commento_gallery).performClick()
        aspetta("commento inviato") { testi(R.id.text_view_testo_commento, commenti.findViewById(R.id.recycler_view_commenti_gallery)) == listOf("Che invidia!", "Ci sono anch'io") }
    }

    @Test
    fun visoreMostraIlVideoEAvvisaSeLaSegnalazioneNonCEPiu() {
        // Report 401 gets a video and a thumbnail before the detail opens, so its viewer shows the
        // video.
        val s = server.archivio.trova("segnalazioni", "id_segnalazione", "401")!!
        s.addProperty("video", "{server}/file/onda.mp4")
        s.addProperty("thumb_video", "{server}/file/avatar_giulia.png")
        dettaglio("1")
        // Tab 1 lists the single report; tapping its image opens the viewer.
        vista<TabLayout>(R.id.tab_dettgalio_spot_fragment).getTabAt(1)!!.select()
        aspetta("segnalazioni") { main.findViewById<RecyclerView>(R.id.recycler_view_segnalazioni_spot)?.let { testi(R.id.text_view_testo_segnalazione, it).size == 1 } == true }
        val righe = vista<RecyclerView>(R.id.recycler_view_segnalazioni_spot)
        val immagine = righe.getChildAt(0).findViewById<View>(R.id.image_view_immagine_segnalazione)
        immagine.performClick()
        val video = dialogo().findViewById<android.widget.VideoView>(R.id.video_view_dettaglio_spot_mostra_video)
        // The video view is visible, holds the resolved path and is in the START state.
        aspetta("video") { video.visibility == View.VISIBLE }
        assertEquals(server.indirizzo + "file/onda.mp4", shadowOf(video).videoPath)
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).currentVideoState)

        // With the report removed from the store, the same tap ends with the no_connection toast.
        server.archivio.rimuovi("segnalazioni", "id_segnalazione", "401")
        immagine.performClick()
        aspetta("avviso") { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == main.getString(R.string.no_connection) }
    }
}
