/*
 * Shows one spot's detail screen: it fetches the spot with a POST request, fills the header and
 * buttons when the answer arrives, and loads one of three tab pages (general, reports, board) into
 * a child container. The answer comes back through GetSpotCallback, whose runnable calls setView
 * with the view kept from onCreateView. Each tab choice builds a weather query and hands its url
 * and body to a new page as arguments. The static Fragment_spot.presetDettaglioSpot remembers the
 * last tab, so the screen opens on it again. The add dialogs report back through the callback
 * methods, which switch to the matching tab.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.google.android.material.tabs.TabLayout

import it.dalneren.lineapp.Interfacce.CallBackListenerAddSegnalazione
import it.dalneren.lineapp.Interfacce.CallBackListenerSpot
import it.dalneren.lineapp.MainActivity
import it.dalneren.lineapp.Model.Bacheca
import it.dalneren.lineapp.Model.Segnalazione
import it.dalneren.lineapp.Model.Spot
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.CallBackListenerAddPost
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.util.TimeZone

import org.json.JSONObject

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Takes the spot id in its constructor and passes itself as listener to the add and edit dialogs
 * it opens.
 */
class Fragment_dettaglio_spot(var idSpot: String) : Fragment(), CallBackListenerAddPost,
    CallBackListenerAddSegnalazione, CallBackListenerSpot {

    /**
     * Set in onAttach and used for fragment transactions, dialogs, colors and the window.
     */
    lateinit var hostActivity: AppCompatActivity
    /**
     * Chooses the tab the add callbacks jump to: POST goes to tab 2 and SEGNALAZIONE to tab 1,
     * while ANNULLA, the default, and PREVISIONE leave the tabs as they are.
     */
    var tipoAdd = TipoAdd.ANNULLA
    /**
     * The tab page to show next; setView gives it a value before any tab is selected, because the
     * tab listener reads it.
     */
    lateinit var fragment: Fragment
    /**
     * The page that fragment held before the latest tab choice; commitFragment compares the two to
     * choose between reattaching and replacing.
     */
    lateinit var fragmentCorrente: Fragment
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host is not an AppCompatActivity.
        hostActivity = context as AppCompatActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_dettaglio_spot, container, false)
        // Only starts the request; setView fills this view later, through GetSpotCallback.
        getSpot(view)
        return view
    }

    /**
     * Opens the add sheet for the given kind with idSpot and this fragment as listener, so its
     * result can come back through the callback methods below; ANNULLA and PREVISIONE open
     * nothing, and nomeSpot is passed only for posts.
     */
    fun showDialog(tipo: TipoAdd, nomeSpot: String) {
        var fragmentDialog: DialogFragment? = null

        when (tipo) {
            TipoAdd.ANNULLA -> {
            }
            TipoAdd.SEGNALAZIONE -> {
                fragmentDialog =
                    Fragment_aggiungi_segnalazione(
                        idSpot,
                        null,
                        null,
                        this
                    )
            }
            TipoAdd.PREVISIONE -> {
            }
            TipoAdd.POST -> {
                fragmentDialog = Fragment_aggiungi_post(
                    idSpot,
                    null,
                    null,
                    this,
                    nomeSpot,
                    null
                )
            }
        }
        if (fragmentDialog != null) {
            fragmentDialog.show(hostActivity.supportFragmentManager, "signature")
        }
    }

    /**
     * Builds the GETMETEOSPOT query for this spot and the current preset, stores its url and body
     * in the page's arguments under "url" and "body", then puts the page into the child container.
     * It is called only from the tab listener, after that has set fragment and fragmentCorrente.
     */
    private fun commitFragment() {
        val bundle = Bundle()

        //calcolo fuso orario
        val timezone = TimeZone.getDefault()
        // The offset in force now, so daylight saving is included in the hour sent.
        val OffsetInMillis = timezone.getOffset(System.currentTimeMillis())
        // Integer division truncates toward zero: +2:00 is 7,200,000 ms and gives 2, while +5:30
        // (19,800,000 ms) gives 5 and -3:30 gives -3, so half-hour zones lose their minutes.
        val OffsetInHours = OffsetInMillis / (1000 * 60 * 60)

        val query = QueryUrl(TipoUrl.GETMETEOSPOT)
        query.addParam("uid", AppPreferences.uid)
        query.addParam("token", AppPreferences.token)
        query.addParam("id_spot", idSpot)
        // The tab listener has just set this preset, so it names the page being loaded.
        query.addParam("preset", Fragment_spot.presetDettaglioSpot)
        query.addParam("fuso_orario", OffsetInHours.toString())
        bundle.putString("url", query.urlCompleto)
        bundle.putString("body", query.body)

        val manager = hostActivity.supportFragmentManager
        // Set before the transaction, while the new page is not yet added to a manager.
        fragment.arguments = bundle
        val tran = manager.beginTransaction()
        // The same instance is detached and reattached so its view is recreated with the new
        // arguments. A different instance replaces the container content. The spot's answer may
        // come while the app is in the background; MainActivity restores no saved fragments, so
        // a commit after the state was saved loses nothing.
        if (fragmentCorrente == fragment) {
            tran.detach(fragment).attach(fragment).commitAllowingStateLoss()
        } else
            tran.replace(R.id.fragment_container_dettaglio_spot, fragment).commitAllowingStateLoss()
    }

    /**
     * Posted to the main looper because views may only be touched there and the caller's thread is
     * not known here. Selecting a tab fires the tab listener, which reloads that page with a fresh
     * query; if the tab is already selected, the reselect path reloads it too.
     */
    override fun onDataReceived(bacheca: Bacheca?) {
        Handler(Looper.getMainLooper()).post {
            if (tipoAdd == TipoAdd.POST) {
                val tab = requireView().findViewById<TabLayout>(R.id.tab_dettgalio_spot_fragment)
                    .getTabAt(2)
                requireView().findViewById<TabLayout>(R.id.tab_dettgalio_spot_fragment)
                    .selectTab(tab)
            }
            if (tipoAdd == TipoAdd.SEGNALAZIONE) {
                val tab = requireView().findViewById<TabLayout>(R.id.tab_dettgalio_spot_fragment)
                    .getTabAt(1)
                requireView().findViewById<TabLayout>(R.id.tab_dettgalio_spot_fragment)
                    .selectTab(tab)
            }
        }
    }

    // A post saved from the "+" sheet: its board tab shows it, as for a report.
    override fun addOK(e: JSONObject) = onDataReceived(null as Bacheca?)

    /**
     * Same switch as the Bacheca overload: the tab follows tipoAdd, not which overload was called,
     * and the argument is not read.
     */
    override fun onDataReceived(segnalazione: Segnalazione?) {
        Handler(Looper.getMainLooper()).post {
            if (tipoAdd == TipoAdd.POST) {
                val tab = requireView().findViewById<TabLayout>(R.id.tab_dettgalio_spot_fragment)
                    .getTabAt(2)
                requireView().findViewById<TabLayout>(R.id.tab_dettgalio_spot_fragment)
                    .selectTab(tab)
            }
            if (tipoAdd == TipoAdd.SEGNALAZIONE) {
                val tab = requireView().findViewById<TabLayout>(R.id.tab_dettgalio_spot_fragment)
                    .getTabAt(1)
                requireView().findViewById<TabLayout>(R.id.tab_dettgalio_spot_fragment)
                    .selectTab(tab)
            }
        }
    }

    /**
     * Leaves the detail screen for a new Fragment_spot built with MainActivity.location, replacing
     * the main frame with slide animations and keeping this screen on the back stack. It reuses
     * the fragment field, so a later tab choice records that Fragment_spot as the previous page.
     */
    override fun onDataRecived() {
        val bundle = Bundle()
        fragment = Fragment_spot()
        bundle.putString("location", MainActivity.location)

        val manager = hostActivity.supportFragmentManager
        fragment.arguments = bundle
        val trans = manager.beginTransaction()
        trans.setCustomAnimations(
            R.anim.fragment_slide_left_enter,
            R.anim.fragment_slide_left_exit,
            R.anim.fragment_slide_right_enter,
            R.anim.fragment_slide_right_exit
        )
        trans.replace(R.id.frame_layout_main, fragment).addToBackStack(null).commit()
    }

    /**
     * Posts the QUERYSPOT request with the session uid and token. enqueue returns at once, and
     * OkHttp delivers the answer or the failure to GetSpotCallback, which is given this fragment
     * and the view to fill.
     */
    private fun getSpot(view: View) {
        val query = QueryUrl(TipoUrl.QUERYSPOT)
        query.addParam("uid", AppPreferences.uid)
        query.addParam("token", AppPreferences.token)
        query.addParam("id_spot", idSpot, false, true)
        val client = OkHttpClient()
        // The body is sent with no Content-Type, and the string is encoded as UTF-8.
        val requestBody: RequestBody = query.body.toRequestBody(null)
        val request = Request.Builder()
            .method("POST", requestBody)
            .url(query.urlCompleto)
            .build()
        client.newCall(request).enqueue(
            GetSpotCallback(
                this, view
            )
        )
    }

    /**
     * Fills the screen from the spot: back and edit buttons, lock colors, tab handling, then it
     * selects the remembered tab, which loads its page. It must run on the main thread once the
     * view exists.
     */
    fun setView(view: View, spot: Spot) {

        //BUTTON INDIETRO
        view.findViewById<ImageButton>(R.id.button_indietro_dettaglio_spot)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    val manager =
                        hostActivity.supportFragmentManager
                    manager.popBackStack()
                }
            })

        // Only owners see the edit button; its click handler is set in every case.
        if (spot.flag_owner) {
            view.findViewById<ImageButton>(R.id.button_edit_dettaglio_spot).visibility = View.VISIBLE
        }
        view.findViewById<ImageButton>(R.id.button_edit_dettaglio_spot).setOnClickListener {
            val fragment = Fragment_aggiungi_spot(spot, this)
            fragment.show(hostActivity.supportFragmentManager, "signature")
        }

        // is_locked is compared as the string "1"; any other value takes the normal colors.
        if (spot.is_locked == "1") {
            view.findViewById<ConstraintLayout>(R.id.layout_intestazione_dettaglio_spot)
                .setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorSecondary))
            view.findViewById<TabLayout>(R.id.tab_dettgalio_spot_fragment)
                .setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.colorSecondary))
            val window =
                hostActivity.window

            // The window must draw the system bar backgrounds for statusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor =
                ContextCompat.getColor(hostActivity, R.color.colorSecondary)
        } else {
            val window =
                hostActivity.window

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor =
                ContextCompat.getColor(hostActivity, R.color.colorPrimaryLight)
        }

        view.findViewById<TabLayout>(R.id.tab_dettgalio_spot_fragment)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                // Each choice stores the preset name, turns the current page into the previous one
                // and builds a new page object for tab 0, 1 or 2; commitFragment then loads it.
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    when (tab?.position) {
                        0 -> {
                            Fragment_spot.presetDettaglioSpot = "generale"
                            fragmentCorrente = fragment
                            fragment = Fragment_dettaglio_spot_generale(spot)
                        }
                        1 -> {
                            Fragment_spot.presetDettaglioSpot = "segnalazioni"
                            fragmentCorrente = fragment
                            fragment = Fragment_dettaglio_spot_segnalazioni(spot)
                        }
                        2 -> {
                            Fragment_spot.presetDettaglioSpot = "bacheca"
                            fragmentCorrente = fragment
                            fragment = Fragment_dettaglio_spot_bacheca(spot)
                        }
                    }
                    commitFragment()

                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                // Reselection repeats the same steps, so tapping the current tab reloads its page;
                // selectTab on the already selected tab also lands here.
                override fun onTabReselected(tab: TabLayout.Tab?) {
                    when (tab?.position) {
                        0 -> {
                            Fragment_spot.presetDettaglioSpot = "generale"
                            fragmentCorrente = fragment
                            fragment = Fragment_dettaglio_spot_generale(spot)
                        }
                        1 -> {
                            Fragment_spot.presetDettaglioSpot = "segnalazioni"
                            fragmentCorrente = fragment
                            fragment = Fragment_dettaglio_spot_segnalazioni(spot)
                        }
                        2 -> {
                            Fragment_spot.presetDettaglioSpot = "bacheca"
                            fragmentCorrente = fragment
                            fragment = Fragment_dettaglio_spot_bacheca(spot)
                        }
                    }
                    commitFragment()
                }

            })

        view.findViewById<TabLayout>(R.id.tab_dettgalio_spot_fragment)
            .setSelectedTabIndicatorColor(Color.WHITE)
        // Gives fragment a value before selectTab below fires the listener, which reads it;
        // without this, the lateinit access would throw.
        fragment = Fragment_dettaglio_spot_bacheca(spot)
        // A preset other than these three selects nothing here, so no page loads until the user
        // picks a tab.
        if (Fragment_spot.presetDettaglioSpot == "generale") {
            val tab = view.findViewById<TabLayout>(R.id.tab_dettgalio_spot_fragment).getTabAt(0)
            view.findViewById<TabLayout>(R.id.tab_dettgalio_spot_fragment).selectTab(tab)
        }
        if (Fragment_spot.presetDettaglioSpot == "segnalazioni") {
            val tab = view.findViewById<TabLayout>(R.id.tab_dettgalio_spot_fragment).getTabAt(1)
            view.findViewById<TabLayout>(R.id.tab_dettgalio_spot_fragment).selectTab(tab)
        }
        if (Fragment_spot.presetDettaglioSpot == "bacheca") {
            val tab = view.findViewById<TabLayout>(R.id.tab_dettgalio_spot_fragment).getTabAt(2)
            view.findViewById<TabLayout>(R.id.tab_dettgalio_spot_fragment).selectTab(tab)
        }

        //BUTTON AGGIUNGI
        view.findViewById<ImageButton>(R.id.button_aggiungi_dettaglio_spot)
            .setOnClickListener(AddButtonClickListener(this, spot))


    }


}
