/*
 * A bottom navigation bar swaps one of five section fragments into frame_layout_main, and the News
 * item carries a badge with the unread notification count. That count lives in the companion: it
 * is taken from AppPreferences on first creation, grows with each local "NuovaNotifica" broadcast
 * and is written back to preferences each time it grows. On creation the activity also reads the
 * newest last known position into location. If fine location is not yet granted it asks for it
 * first, and it reads the position again once the permission is granted.
 */
package it.dalneren.lineapp

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.LocationManager
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.bottomnavigation.BottomNavigationView

import it.dalneren.lineapp.Fragments.Fragment_attivita
import it.dalneren.lineapp.Fragments.Fragment_dashboard
import it.dalneren.lineapp.Fragments.Fragment_news
import it.dalneren.lineapp.Fragments.Fragment_profilo
import it.dalneren.lineapp.Fragments.Fragment_spot
import it.dalneren.lineapp.Interfacce.CallBackNotificheLette
import it.dalneren.lineapp.Model.Dashboard
import it.dalneren.lineapp.Model.FiltriRicerca
import it.dalneren.lineapp.UtilityClass.AppPreferences

/**
 * Hosts the five sections in frame_layout_main, chosen from the bottom navigation. Its companion
 * keeps the values the sections share for the life of the process.
 */
class MainActivity : AppCompatActivity(), CallBackNotificheLette {

    companion object {
        /**
         * A count of 0 is treated as not loaded. onCreate then reads it from AppPreferences, but
         * it never overwrites a count already raised in this process.
         */
        var count = 0
        var secondiVideo = 60
        var umAltezza = " mt"
        var umVelocita = " km/h"
        var umTemperatura = " °C"
        var umDistanza = " km"
        // "[lat,lng]", sent unquoted
        var location = "[0,0]"
        var presetScuola = "scuola"
        var presetNewsFeed = "community"
        var presetAttivita = "vetrina"
        var mostraMappaAttivita = false
        var preset = "vicini"
        var filtri = FiltriRicerca("", "", "", arrayOf("0", "0", "0"), "", "0")
        var filtroRicercaCommunity = "mondo"
        var datiDash: Dashboard? = null
    }

    /**
     * The receiver is registered in onCreate and unregistered in onDestroy, so it counts only
     * broadcasts that arrive while the activity exists.
     */
    private val nuovaNotifica = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without a "count" extra adds 1. For example, a count of 2 and an extra
            // of 3 give 5, which is stored as "5".
            count += intent.getIntExtra("count", 1)
            AppPreferences.notifiche_non_lette = count.toString()
            mostraBadge()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // sections take constructor arguments, so they are never restored from a saved state
        super.onCreate(null)
        setContentView(R.layout.activity_main)
        // AppPreferences must be initialised before the count is read from it.
        AppPreferences.init(this)
        // toIntOrNull turns a missing or non-numeric stored value into 0.
        if (count == 0) count = AppPreferences.notifiche_non_lette.toIntOrNull() ?: 0
        leggiPosizione()
        LocalBroadcastManager.getInstance(this).registerReceiver(nuovaNotifica, IntentFilter("NuovaNotifica"))

        val navigazione = findViewById<BottomNavigationView>(R.id.navigazione_main)
        navigazione.setOnItemSelectedListener { item -> apriSezione(item.itemId) }
        // The badge is shown before the first section opens; with a count of 0 nothing is added.
        mostraBadge()
        // Setting selectedItemId fires the listener above, so this opens the first section: News
        // when the app was started from a notification, the dashboard otherwise.
        navigazione.selectedItemId = if (SplashScreenActivity.entroDanotifica) R.id.navigazione_news else R.id.navigazione_dashboard
    }

    override fun onDestroy() {
        // The receiver is unregistered before super.onDestroy, so a broadcast arriving during
        // teardown cannot reach it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(nuovaNotifica)
        super.onDestroy()
    }

    /**
     * An unknown id returns false, which leaves that navigation item unselected.
     */
    private fun apriSezione(id: Int): Boolean {
        val sezione = sezione(id) ?: return false
        // popping shows the section's first screen again for a moment; what it commits into its own
        // containers runs while they are there, then whatever it put on the stack is popped too
        while (supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE))
            supportFragmentManager.executePendingTransactions()
        // replace drops whatever is in frame_layout_main, including screens Apri added there. This
        // commit is not put on the back stack, so Back does not return to the previous section.
        supportFragmentManager.beginTransaction()
            .replace(R.id.frame_layout_main, sezione.fragment, sezione.TAG)
            .commit()
        return true
    }

    /**
     * A new fragment is built on every selection, so a section starts fresh each time it is
     * chosen. Fragment_news is given the activity, which implements CallBackNotificheLette.
     */
    private fun sezione(id: Int): DefinizioneFragment? = when (id) {
        R.id.navigazione_dashboard -> DefinizioneFragment(Fragment_dashboard(), "DASHBOARD")
        R.id.navigazione_spot -> DefinizioneFragment(Fragment_spot(), "SPOT")
        R.id.navigazione_news -> DefinizioneFragment(Fragment_news(this), "NEWS")
        R.id.navigazione_attivita -> DefinizioneFragment(Fragment_attivita(), "ATTIVITA")
        R.id.navigazione_profilo -> DefinizioneFragment(Fragment_profilo(), "PROFILO")
        else -> null
    }

    private fun mostraBadge() {
        // With no unread notifications the badge is left as it is. A badge already shown goes away
        // only through elimina.
        if (count <= 0) return
        val badge = findViewById<BottomNavigationView>(R.id.navigazione_main).getOrCreateBadge(R.id.navigazione_news)
        badge.isVisible = true
        badge.badgeTextColor = Color.WHITE
        badge.backgroundColor = Color.parseColor("#F06161")
        // When nascondiNumeroBadge is set, only the coloured badge is shown, without its number.
        if (!SplashScreenActivity.nascondiNumeroBadge) badge.number = count
    }

    /**
     * The notifications have been read: the News badge goes.
     */
    override fun elimina() {
        // Only the badge is removed; count and the stored notifiche_non_lette keep their values.
        findViewById<BottomNavigationView>(R.id.navigazione_main).removeBadge(R.id.navigazione_news)
    }

    private fun leggiPosizione() {
        // Without the permission, nothing is read now. onRequestPermissionsResult calls this
        // method again once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
            return
        }
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The newest fix across the enabled providers wins. For example, a network fix 10 s old
        // beats a GPS fix 5 min old. If no provider has a fix, location keeps its earlier value,
        // "[0,0]" at first.
        val posizione = locationManager.getProviders(true)
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
        // A fix at 45.4, 9.1 becomes "[45.4,9.1]".
        if (posizione != null) location = "[" + posizione.latitude + "," + posizione.longitude + "]"
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, since only one permission is asked for. A denial, or
        // an empty array when the request is cancelled, leaves location as it was.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) leggiPosizione()
    }
}
