/*
 * Hosts the spot screen, showing either a text list or a map of spots inside
 * fragment_container_spot. A search field, filter button, add button, map/list switch and two tabs
 * each update the shared search state and then swap the content fragment through commitFragment.
 * The shared state is MainActivity's filtri and preset plus this class's companion fields. The
 * filter and add dialogs report back through onDataReceived and onDataRecived. onAttach must run
 * before onCreateView, since the lateinit activity and fragment manager are set there.
 */
package it.dalneren.lineapp.Fragments

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout

import it.dalneren.lineapp.Interfacce.CallBackListenerSpot
import it.dalneren.lineapp.Interfacce.CallbackListenerFiltriRicerca
import it.dalneren.lineapp.MainActivity.Companion.filtri
import it.dalneren.lineapp.MainActivity.Companion.preset
import it.dalneren.lineapp.Model.Dati
import it.dalneren.lineapp.Model.FiltriRicerca
import it.dalneren.lineapp.Model.RisultatiRicerca
import it.dalneren.lineapp.R

import kotlinx.android.synthetic.main.fragment_popup_attivita.view.*
import kotlinx.android.synthetic.main.fragment_spot.view.*

class Fragment_spot : androidx.fragment.app.Fragment(), CallbackListenerFiltriRicerca, CallBackListenerSpot {
    // Set in onAttach; the cast throws ClassCastException if the host is not an AppCompatActivity.
    lateinit var appActivity: AppCompatActivity
    lateinit var fm : FragmentManager

    // Shared by every instance and it outlives the view; the cached results (datiSpot,
    // datiSpotSeguiti, risultatiRicerca) are emptied whenever the search key or filters change, so
    // the content fragment loads afresh.
    companion object{
        var datiSpot : Dati? = null
        var datiSpotSeguiti : Dati? = null
        var recyclerViewState : Parcelable? = null
        var presetDettaglioSpot  = "generale"
        var risultatiRicerca: ArrayList<RisultatiRicerca> = ArrayList()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        appActivity =  context as AppCompatActivity
        fm = appActivity.supportFragmentManager
    }

    // Starts false for each instance and picks the map or the list fragment on every reload.
    var mostraMappa = false

    @SuppressLint("SetTextI18n", "RestrictedApi")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_spot, container, false)
        val window = appActivity.window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(appActivity, R.color.colorPrimaryLight)
        // The filter icon shows the active variant when filters were already set before this view
        // was built.
        if (!filtri.isEmpty()) rootView.button_filtri_ricerca.setImageResource(R.drawable.filter2_active)

        // Ricerca
        rootView.ricerca.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                rootView.button_annulla_ricerca.visibility = View.VISIBLE
            }
            else {
                rootView.button_annulla_ricerca.visibility = View.GONE
            }
        }

        // Cancel resets the search key to "0", the same value the clear-text button writes, drops
        // cached results and reloads the current mode without a search term.
        rootView.button_annulla_ricerca.setOnClickListener {
            rootView.ricerca.clearFocus()
            rootView.ricerca.text = null
            risultatiRicerca = ArrayList()
            datiSpotSeguiti = null
            datiSpot = null
            filtri.chiave_ricerca = "0"
            if (mostraMappa) commitFragment(Fragment_spot_tutti_mappa(filtri, preset, 0), "SPOT_MAPPA")
            else {
                // Any preset other than "preferiti" is tagged SPOT_VICINI; the same rule is used
                // at every list reload.
                val tag = if (preset == "preferiti") "SPOT_PREFERITI" else "SPOT_VICINI"
                commitFragment(Fragment_spot_tutti_testo(filtri, preset), tag)
            }

            rootView.button_cancella_testo_ricerca.visibility = View.GONE
            rootView.button_annulla_ricerca.visibility = View.GONE
            it.hideKeyboard()
        }

        // Clears the text and key but does not reload, so the last results stay shown until a
        // search or cancel.
        rootView.button_cancella_testo_ricerca.setOnClickListener {
            rootView.ricerca.text = null
            filtri.chiave_ricerca = "0"
            rootView.button_annulla_ricerca.visibility = View.VISIBLE
            rootView.button_cancella_testo_ricerca.visibility = View.GONE
        }

        rootView.ricerca.addTextChangedListener(object:TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            // The clear button is hidden first and shown again only for non-blank text, so typing
            // only spaces leaves it hidden.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                rootView.button_cancella_testo_ricerca.visibility = View.GONE
                if (s != null && !s.isBlank()) rootView.button_cancella_testo_ricerca.visibility = View.VISIBLE
            }
        })

        // Only the search key of the keyboard is handled. With "ab" a toast appears and false is
        // returned. With "abc" the key is stored, caches are cleared, the view reloads and true
        // marks the action consumed.
        rootView.ricerca.setOnEditorActionListener { _, actionId, _ ->
            var consumed = false
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (rootView.ricerca.text.length>=3) {
                    risultatiRicerca = ArrayList()
                    datiSpot = null
                    datiSpotSeguiti = null
                    filtri.chiave_ricerca = rootView.ricerca.text.toString()
                    if (mostraMappa) commitFragment(Fragment_spot_tutti_mappa(filtri, preset, 0), "SPOT_MAPPA")
                    else {
                        val tag = if (preset == "preferiti") "SPOT_PREFERITI" else "SPOT_VICINI"
                        commitFragment(Fragment_spot_tutti_testo(filtri, preset), tag)
                    }
                    rootView.ricerca.hideKeyboard()
                    rootView.ricerca.clearFocus()
                    rootView.button_annulla_ricerca.visibility = View.GONE
                    consumed = true
                }
                else {
                    rootView.hideKeyboard()
                    Toast.makeText(appActivity,appActivity.getString(R.string.enter_3_char),Toast.LENGTH_SHORT).show()
                }
            }
            consumed
        }

        rootView.button_filtri_ricerca.setOnClickListener {
            showDialog(true)
        }

        // Opens a bottom sheet whose single option is relabelled "Spot" and leads to the add-spot
        // dialog.
        rootView.button_aggiungi_spot.setOnClickListener {
            val bottomDialog = BottomSheetDialog(appActivity,R.style.CustomBottomSheetDialogTheme)
            val dialogView = layoutInflater.inflate(R.layout.fragment_popup_attivita, null)
            val aggiungiSpot = dialogView.text_view_add_scuola
            val annullaPopupSpot = dialogView.text_view_annulla_popup_attivita
            aggiungiSpot.text = "Spot"
            aggiungiSpot.setOnClickListener {
                showDialog(false)
                bottomDialog.dismiss()
            }
            annullaPopupSpot.setOnClickListener {
                bottomDialog.dismiss()
            }
            bottomDialog.setContentView(dialogView)
            bottomDialog.show()
        }

        rootView.switch_mappa.setOnClickListener {
            // The switch icon swaps with each press, and the matching content fragment is
            // committed.
            mostraMappa = !mostraMappa
            if (mostraMappa) {
                rootView.switch_mappa.setImageResource(R.drawable.listswitch_icon)
                commitFragment(Fragment_spot_tutti_mappa(filtri, preset,0), "SPOT_MAPPA")
            }
            else {
                rootView.switch_mappa.setImageResource(R.drawable.mapswitch_icon)
                val tag = if (preset == "preferiti") "SPOT_PREFERITI" else "SPOT_VICINI"
                commitFragment(Fragment_spot_tutti_testo(filtri, preset), tag)
            }
        }

        rootView.tab_spot_fragment.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                rootView.hideKeyboard()
                rootView.ricerca.clearFocus()
                // Position 0 sets "vicini" and 1 sets "preferiti"; any other position leaves
                // preset unchanged before the reload.
                when (tab?.position) {
                    0 -> preset="vicini"
                    1 -> preset="preferiti"
                }
                if (mostraMappa) commitFragment(Fragment_spot_tutti_mappa(filtri, preset, 0), "SPOT_MAPPA")
                else {
                    val tag = if (preset == "preferiti") "SPOT_PREFERITI" else "SPOT_VICINI"
                    commitFragment(Fragment_spot_tutti_testo(filtri, preset), tag)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            // Reselecting only acts on tab 0; in list mode it forces preset back to "vicini" and
            // reloads the nearby list.
            override fun onTabReselected(tab: TabLayout.Tab?) {
                if(tab?.position==0){
                    if (mostraMappa) {
                        rootView.switch_mappa.setImageResource(R.drawable.listswitch_icon)
                        commitFragment(Fragment_spot_tutti_mappa(filtri, preset, 0), "SPOT_MAPPA")
                    }
                    else {
                        preset = "vicini"
                        commitFragment(Fragment_spot_tutti_testo(filtri, preset), "SPOT_VICINI")
                    }
                }
            }
        })
        rootView.tab_spot_fragment.setSelectedTabIndicatorColor(Color.WHITE)
        // These calls come after the listener is registered, so they produce the first content
        // load. selectTab on the already selected tab 0 reaches onTabReselected, while selecting
        // tab 1 reaches onTabSelected.
        if (preset == "vicini") rootView.tab_spot_fragment.selectTab(rootView.tab_spot_fragment.getTabAt(0))
        if (preset == "preferiti") rootView.tab_spot_fragment.selectTab(rootView.tab_spot_fragment.getTabAt(1))
        return rootView
    }

    // Hides the soft keyboard using the window token of whichever view it is called on.
    private fun View.hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    }

    // Uses the activity's fragment manager and adds each replacement to the back stack, so every
    // reload adds a back entry that returns to the previous content.
    private fun commitFragment(fragment: Fragment,tag: String){
        val tr = fm.beginTransaction()
        tr.replace(R.id.fragment_container_spot, fragment, tag).addToBackStack(null)
        tr.commit()
    }

    // true opens the filter dialog with the current filters, false opens the add-spot dialog with
    // null; both get this fragment as their callback.
    private fun showDialog(ricerca: Boolean) {
        val newFragment: DialogFragment
        if (ricerca) newFragment =  Fragment_filtri_ricerca(this,filtri)
        else newFragment =  Fragment_aggiungi_spot(null,this)

        val mFragmentManager: FragmentManager = appActivity.supportFragmentManager
        newFragment.show(mFragmentManager, "signature")
    }

    // Called with the filters chosen in the dialog. It replaces the global filters, empties the
    // caches, updates the icon and reloads the current mode. view!! throws if the view has already
    // been destroyed.
    override fun onDataReceived(filtriRicerca: FiltriRicerca) {
        filtri = filtriRicerca
        risultatiRicerca = ArrayList()
        datiSpot = null
        datiSpotSeguiti = null
        if (filtri.isEmpty()) view!!.button_filtri_ricerca.setImageResource(R.drawable.filter2)
        else view!!.button_filtri_ricerca.setImageResource(R.drawable.filter2_active)
        if (!mostraMappa) {
            val tag = if (preset == "preferiti") "SPOT_PREFERITI" else "SPOT_VICINI"
            commitFragment(Fragment_spot_tutti_testo(filtri,preset), tag)
        }
        else commitFragment(Fragment_spot_tutti_mappa(filtri, preset, 0), "SPOT_MAPPA")
    }

    // Reloads the text list for the current preset whether or not mostraMappa is set.
    override fun onDataRecived() {
        val tag = if (preset == "preferiti") "SPOT_PREFERITI" else "SPOT_VICINI"
        commitFragment(Fragment_spot_tutti_testo(filtri, preset), tag)
    }

}
