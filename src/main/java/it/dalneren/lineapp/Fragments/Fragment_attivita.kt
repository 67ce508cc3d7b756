/*
 * Hosts a tabbed screen whose child area, fragment_container_attivita, shows either
 * Fragment_attivita_vetrina or Fragment_attivita_scuole, with an image button that rebuilds the
 * schools page in map or list mode. The chosen tab and mode live in MainActivity's static
 * presetAttivita and mostraMappaAttivita, so onCreateView reselects the stored tab each time the
 * view is created. Every swap goes through commitFragment, which compares fragmentCorrente with
 * fragment to choose between re-attaching and replacing. An add-school button appears only when
 * AppPreferences holds no school id, and it opens a bottom sheet.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import it.dalneren.lineapp.Interfacce.CallBackListenerFiltriRicercaScuole
import it.dalneren.lineapp.MainActivity
import it.dalneren.lineapp.Model.ElementiVetrina
import it.dalneren.lineapp.Model.FiltriRicercaScuole
import it.dalneren.lineapp.Model.RisultatiRicerca
import it.dalneren.lineapp.Model.Scuole
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences

class Fragment_attivita : Fragment(), CallBackListenerFiltriRicercaScuole {

    // CallBack listener
    override fun onDataReceived(filtri: FiltriRicercaScuole) {

    }

    // Variabili globali
    // getter renamed so it does not clash with Fragment.getContext()
    @get:JvmName("getContext_2")
    lateinit var context: AppCompatActivity
    /**
     * fragment is the child to show next, and fragmentCorrente is the one commitFragment compares
     * it against; both are lateinit, so each must be assigned before the first commit.
     */
    lateinit var fragment: Fragment
    lateinit var fragmentCorrente: Fragment

    /**
     * Companion fields belong to the class, not to an instance, so their values outlive recreation
     * of this fragment for as long as the process runs.
     */
    companion object {
        var datiScuole: Scuole? = null
        var datiVetrina: ElementiVetrina? = null
        var risultatiRicercaScuole: ArrayList<RisultatiRicerca> = arrayListOf()
        var filtri = FiltriRicercaScuole("", arrayListOf("0", "0", "0"), arrayListOf("0", "0"), arrayListOf("0","0","0","0","0"))
        var filtroVetrina = ""
        var ricercaVetrina = ""
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host is not an AppCompatActivity; the window
        // and supportFragmentManager used later both come from it.
        this.context = context as AppCompatActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_attivita, container, false)

        fragment = Fragment_attivita_vetrina()

        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for statusBarColor to take effect.
        context.window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // colore status bar
        statusBarColor = ContextCompat.getColor(this@Fragment_attivita.context, R.color.colorPrimaryLight)
        }

        view.findViewById<ImageButton>(R.id.switch_mappa_scuole).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {

                // The flag is global, so the chosen mode is kept when this fragment is recreated.
                MainActivity.mostraMappaAttivita  = !MainActivity.mostraMappaAttivita

                if(MainActivity.mostraMappaAttivita)
                    requireView().findViewById<ImageButton>(R.id.switch_mappa_scuole)
                        .setImageResource(R.drawable.listswitch_icon)
                else
                    requireView().findViewById<ImageButton>(R.id.switch_mappa_scuole)
                        .setImageResource(R.drawable.mapswitch_icon)

                // Both branches build a fresh instance, which never equals fragmentCorrente, so
                // commitFragment replaces the container content.
                if (MainActivity.mostraMappaAttivita == true) {
                    fragment = Fragment_attivita_scuole(this@Fragment_attivita, true)
                    commitFragment()
                } else{
                    fragment = Fragment_attivita_scuole(this@Fragment_attivita, false)
                    commitFragment()
                }

            }
        })

        view.findViewById<TabLayout>(R.id.tab_attivita_fragment).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

                // Only position 0 changes state here. Pointing fragmentCorrente at a throwaway
                // instance makes the comparison in commitFragment fail, so a new showcase page
                // replaces the old one.
                when (tab?.position) {
                    0 -> {
                        MainActivity.presetAttivita = "vetrina"
                        fragmentCorrente = Fragment_attivita_scuole(
                            this@Fragment_attivita,
                            false
                        )
                        fragment = Fragment_attivita_vetrina()
                    }
                }

                commitFragment()
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {

                // The outgoing child is saved in fragmentCorrente before fragment is overwritten.
                when (tab?.position) {
                    0 -> {
                        MainActivity.presetAttivita = "vetrina"
                        fragmentCorrente = fragment
                        fragment = Fragment_attivita_vetrina()
                        // null while onCreateView selects the preset tab, which then sets it itself
                        view?.findViewById<ImageButton>(R.id.switch_mappa_scuole)?.visibility = View.GONE
                    }
                    1 -> {
                        MainActivity.presetAttivita = "scuole"
                        fragmentCorrente = fragment
                        fragment = Fragment_attivita_scuole(this@Fragment_attivita, MainActivity.mostraMappaAttivita)
                        // null while onCreateView selects the preset tab, which then sets it itself
                        view?.findViewById<ImageButton>(R.id.switch_mappa_scuole)?.visibility = View.VISIBLE
                    }

                }
                commitFragment()

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

        })

        // Set before selectTab below, because selecting a tab runs the listener, which calls
        // commitFragment; this instance never equals the new child, so the first commit is a
        // replace.
        fragmentCorrente = Fragment_news_notifiche()

        // selectTab on a tab that is already selected is reported through onTabReselected instead
        // of onTabSelected. If presetAttivita matches neither string, no tab is selected here and
        // nothing is committed.
        if (MainActivity.presetAttivita.equals("vetrina")) {
            view.findViewById<TabLayout>(R.id.tab_attivita_fragment)
                .selectTab(view.findViewById<TabLayout>(R.id.tab_attivita_fragment).getTabAt(0))

            view.findViewById<ImageButton>(R.id.switch_mappa_scuole).visibility = View.GONE
        }
        if (MainActivity.presetAttivita.equals("scuole")) {
            view.findViewById<TabLayout>(R.id.tab_attivita_fragment)
                .selectTab(view.findViewById<TabLayout>(R.id.tab_attivita_fragment).getTabAt(1))

            view.findViewById<ImageButton>(R.id.switch_mappa_scuole).visibility = View.VISIBLE

            // Only map mode sets an icon here; list mode keeps the drawable from the layout.
            if (MainActivity.mostraMappaAttivita == true) {
                view.findViewById<ImageButton>(R.id.switch_mappa_scuole)
                    .setImageResource(R.drawable.listswitch_icon)
            }
        }

        // A null, empty or whitespace-only id counts as no school.
        if (AppPreferences.id_scuola.isNullOrBlank()) {
            view.findViewById<ImageButton>(R.id.button_aggiungi_scuola).visibility = View.VISIBLE

            view.findViewById<ImageButton>(R.id.button_aggiungi_scuola).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {

                    // context is the AppCompatActivity property set in onAttach.
                    val bottomDialog = BottomSheetDialog(context, R.style.CustomBottomSheetDialogTheme)

                    // This local view shadows the click parameter; the sheet gets it through
                    // setContentView, so no parent is passed.
                    val view = layoutInflater.inflate(R.layout.fragment_popup_attivita, null)

                    val aggiungi_scuola = view.findViewById<TextView>(R.id.text_view_add_scuola)
                    val annulla = view.findViewById<TextView>(R.id.text_view_annulla_popup_attivita)

                    aggiungi_scuola.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            // The sheet is closed after the new dialog is shown on the activity's
                            // fragment manager.
                            Fragment_aggiungi_scuola(null).show(context.supportFragmentManager, "signature")
                            bottomDialog.dismiss()
                        }
                    })

                    annulla.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(p0: View?) {
                            bottomDialog.dismiss()
                        }

                    })

                    bottomDialog.setContentView(view)

                    bottomDialog.show()
                }
            })

        } else
            view.findViewById<ImageButton>(R.id.button_aggiungi_scuola).visibility = View.GONE

        return view
    }

    /**
     * Uses the activity's manager rather than childFragmentManager, so the container id must be
     * found in the activity's view hierarchy. commit is asynchronous, so the swap happens after
     * this method returns.
     */
    private fun commitFragment() {
        var supportFragmentManager = context.supportFragmentManager
        var fragmentTransaction = supportFragmentManager.beginTransaction()
        // Fragment.equals is final and compares identity. The same instance is detached and then
        // attached to rebuild its view in place, while a different one replaces whatever the
        // container holds.
        if (fragmentCorrente.equals(fragment)) {
            fragmentTransaction.detach(fragment).attach(fragment).commit()
        } else {
            fragmentTransaction.replace(R.id.fragment_container_attivita, fragment).commit()
        }
    }

}
