/*
 * Shows a scrollable list of Vetrina entries that it fetches with a POST request, narrowed by a
 * filter value and a search text, with pull-to-refresh, a search bar and a filter button. The
 * filter, the search text and the last downloaded data are kept in Fragment_attivita rather than
 * in this fragment, so they outlive a recreated view. onViewCreated reuses that cached list when
 * it can and otherwise calls getVetrina, which hands the response to GetVetrinaCallback. Opening
 * comments or an image first stores the item's position in indice through cercaElemento, and
 * onDataReceived later writes the returned counts back into the cached entry at that position.
 * onAttach must run before any code reads context.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import it.dalneren.lineapp.Adapter.VetrinaAdapter
import it.dalneren.lineapp.Interfacce.BachecaClickListener
import it.dalneren.lineapp.MainActivity
import it.dalneren.lineapp.Model.Bacheca
import it.dalneren.lineapp.Model.Vetrina
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.Apri
import it.dalneren.lineapp.UtilityClass.CallBackListenerAddPost
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.util.TimeZone

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The fragment is passed as the listener to VetrinaAdapter, to the image dialog and to both
 * network callbacks, so row actions and returned post data come back through the overrides below.
 */
class Fragment_attivita_vetrina : Fragment(), BachecaClickListener, CallBackListenerAddPost {
    /**
     * Assigned in onViewCreated only when the cached list is reused; onDataReceived needs it to be
     * set before it runs.
     */
    lateinit var adapter: VetrinaAdapter
    /**
     * Position in the cached vetrina list of the item last opened; onDataReceived updates the
     * entry at this position.
     */
    var indice: Int = 0

    /**
     * Set in onAttach, so reading it before attachment throws because it is a lateinit property.
     */
    lateinit var context: AppCompatActivity


    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context as AppCompatActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_attivita_vetrina, container, false)
        // The filter icon switches to its active version whenever the shared filter is non-empty,
        // so a filter chosen earlier still shows after returning to this screen.
        if (Fragment_attivita.filtroVetrina != "") {
            view.findViewById<ImageButton>(R.id.image_view_filtro_vetrina)
                .setImageResource(R.drawable.filter2_active)
        } else {
            view.findViewById<ImageButton>(R.id.image_view_filtro_vetrina)
                .setImageResource(R.drawable.filter2)
        }
        return view
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Listeners are wired in onViewCreated rather than onCreateView because these helpers use
        // requireView(), which only returns the view after onCreateView has finished.
        this.setDialogFiltri()
        this.setBarraRicerca()
        this.requireView().findViewById<RecyclerView>(R.id.recycler_view_attivita_vetrina).layoutManager =
            LinearLayoutManager(context)


        //al ritorno dal dettaglio se non si è fatto un refeash ricarico i vecchi dati
        if (Fragment_attivita.datiVetrina != null) {
            // Cached data is reused only when no swipe refresh is in progress; during a refresh
            // the list is downloaded again so the new result replaces the old one.
            if (!this.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_attivita_vetrina).isRefreshing) {
                if (this.requireView()
                        .findViewById<ProgressBar>(R.id.progress_bar_attivita_vetrina) != null
                ) {

                    // The adapter is built straight from the shared list, so later edits to those
                    // entries, as in onDataReceived, are what the rows display.
                    val vetrina: List<Vetrina> = Fragment_attivita.datiVetrina?.vetrina!!

                    adapter = VetrinaAdapter(
                        vetrina,
                        this
                    )
                    this.requireView()
                        .findViewById<RecyclerView>(R.id.recycler_view_attivita_vetrina).adapter =
                        adapter


                    // Hides the spinner at once because no request is made on this path.
                    this.requireView()
                        .findViewById<ProgressBar>(R.id.progress_bar_attivita_vetrina).visibility =
                        View.GONE
                }
            } else {
                getVetrina(Fragment_attivita.filtroVetrina, Fragment_attivita.ricercaVetrina)
            }
        } else {
            getVetrina(Fragment_attivita.filtroVetrina, Fragment_attivita.ricercaVetrina)
        }

        this.requireView()
            .findViewById<SwipeRefreshLayout>(R.id.swipe_attivita_vetrina).setProgressBackgroundColorSchemeColor(
                ContextCompat.getColor(
                    this.context,
                    R.color.colorPrimary
                )
            )

        this.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_attivita_vetrina)
            .setColorSchemeColors(Color.WHITE)
        // A pull-to-refresh sends the current shared filter and search text again, not an empty
        // query.
        this.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_attivita_vetrina)
            .setOnRefreshListener {
                getVetrina(Fragment_attivita.filtroVetrina, Fragment_attivita.ricercaVetrina)
            }
    }

    private fun hideKeyboard(view: View) {
        // Hiding goes through the window token of the given view, so any view in the same window
        // can be passed.
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    internal fun getVetrina(filtroVetrina: String, ricerca: String) {


        // When the reload comes from a swipe, the swipe layout already shows its own spinner, so
        // the central progress bar is only shown for other calls.
        if (!this.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_attivita_vetrina).isRefreshing)
            this.requireView()
                .findViewById<ProgressBar>(R.id.progress_bar_attivita_vetrina).visibility = View.VISIBLE
        // The no-results message is hidden before every request, so a message from the previous
        // search does not remain while the new one loads.
        this.requireView().findViewById<TextView>(R.id.textview_noresults_vetrina).visibility =
            View.GONE

        val timeZone = TimeZone.getDefault()
        // The offset in force now (daylight saving included) is in milliseconds, and integer
        // division truncates to whole hours: UTC+5:30 is 19,800,000 ms, which is sent as 5.
        val mGmtOffset = timeZone.getOffset(System.currentTimeMillis()) / (60 * 60 * 1000)

        val url = QueryUrl(TipoUrl.GETVETRINA)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        // Asks for at most 50 entries per request.
        url.addParam("size", "50")
        url.addParam("filtro", filtroVetrina)
        url.addParam("ricerca", ricerca)
        url.addParam("fuso_orario", mGmtOffset.toString())


        val body = url.body
        val client = OkHttpClient()

        val formBody = body.toRequestBody()


        val requestPost = Request.Builder()
            .method("POST", formBody)
            .url(url.urlCompleto)
            .build()

        // enqueue returns at once and runs the request on OkHttp's own thread; the result reaches
        // GetVetrinaCallback, which receives this fragment.
        client.newCall(requestPost).enqueue(GetVetrinaCallback(this))
    }


    // Index of the element with the given id, or the list size when it is absent
    fun cercaElemento(id: String): Int {
        // Example: with cached ids [a, b, c], looking up "b" stops at i = 1, while "z" passes the
        // end and returns 3.
        var trovato = false
        var i = 0
        while (!trovato) {

           if (i>= Fragment_attivita.datiVetrina?.vetrina!!.size) {
               break
           }

            if (Fragment_attivita.datiVetrina?.vetrina!![i].id == id) {
                trovato = true
                continue
            }
            i += 1
        }
        return i

    }


    override fun apriCommenti(bacheca: Bacheca) {
        // The position is saved before the request so that onDataReceived knows which cached entry
        // to update once the comments return.
        indice = cercaElemento(bacheca.id)
        val timeZone = TimeZone.getDefault()
        // Same whole-hour truncation as in getVetrina.
        val mGmtOffset = timeZone.getOffset(System.currentTimeMillis()) / (60 * 60 * 1000)

        val url = QueryUrl(TipoUrl.GETCOMMENTIPOSTBACHECASPOT)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("id_post", bacheca.id)
        url.addParam("fuso_orario", mGmtOffset.toString())

        val body = url.body
        val client = OkHttpClient()


        val formBody = body.toRequestBody()

        val request = Request.Builder()
            .method("POST", formBody)
            .url(url.urlCompleto)
            .build()

        // CommentiCallback receives both this fragment and the post, so the response can be tied
        // to the item that was tapped.
        client.newCall(request).enqueue(CommentiCallback(this, bacheca))
    }


    override fun apriLike(bacheca: Bacheca) {
        val apri = Apri(context)
        // The post id is passed to Apri along with a fixed first argument; nothing in the cached
        // list is changed here.
        apri.like(4, bacheca.id)
    }

    override fun apriImmagine(bacheca: Bacheca) {
        // As in apriCommenti, the position is stored first, since the dialog gets this fragment as
        // its callback and may report back through onDataReceived.
        indice = cercaElemento(bacheca.id)
        val dialog = Fragment_dettaglio_spot_mostra_immagine_gallery(
            bacheca,
            null,
            this,
            null,
            bacheca.video
        )
        dialog.show(context.supportFragmentManager, "signature")

    }

    override fun apriProfilo(idUtente: String?, idScuola: String?) {
        // The shared preset is set before the transaction, so it is already in place when the
        // school detail fragment is created.
        MainActivity.presetScuola = "scuola"
        val fragmentManager = context?.supportFragmentManager
        val fragmentTransaction = fragmentManager!!.beginTransaction()
        // idScuola must be non-null, or the !! operator throws before any navigation happens.
        val fragment = fragment_dettaglio_scuola(idScuola!!)
        fragmentTransaction.setCustomAnimations(
            R.anim.fragment_slide_left_enter,
            R.anim.fragment_slide_left_exit,
            R.anim.fragment_slide_right_enter,
            R.anim.fragment_slide_right_exit
        )
        // Adding to the back stack lets the back button return here; the last two animations are
        // the ones played on that return.
        fragmentTransaction.replace(R.id.frame_layout_main, fragment).addToBackStack(null).commit()

    }

    override fun apriPopup(bacheca: Bacheca) {

    }

    override fun apriLink(link: String) {

    }

    override fun onDataReceived(bacheca: Bacheca?) {
        // Copies the comment count, the like count and the user's like flag from the returned post
        // into the cached entry; bacheca must be non-null, since count_like and flag_like_utente
        // are read through !!.
        Fragment_attivita.datiVetrina?.vetrina!![indice].numero_commenti =
            bacheca?.numero_commenti.toString()
        Fragment_attivita.datiVetrina?.vetrina!![indice].count_like = bacheca?.count_like!!
        Fragment_attivita.datiVetrina?.vetrina!![indice].flag_like_utente =
            bacheca!!.flag_like_utente.toString()

        // Only the row at indice is rebound, so the scroll position and the other rows stay as
        // they are.
        adapter.notifyItemChanged(indice)
    }

    private fun setBarraRicerca() {

        // Fills the field from the shared search text, so a search made earlier is still shown
        // when the view is recreated.
        this.requireView().findViewById<EditText>(R.id.text_view_ricerca_vetrina)
            .setText(Fragment_attivita.ricercaVetrina)
        // The cancel button is shown only while the search field has focus.
        this.requireView().findViewById<EditText>(R.id.text_view_ricerca_vetrina)
            .setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    this.requireView().findViewById<TextView>(R.id.button_annulla_ricerca).visibility = View.VISIBLE

                } else {
                    this.requireView().findViewById<TextView>(R.id.button_annulla_ricerca).visibility = View.GONE

                }
            }

        this.requireView().findViewById<TextView>(R.id.button_annulla_ricerca).setOnClickListener {
            this.requireView().findViewById<EditText>(R.id.text_view_ricerca_vetrina).clearFocus()

            // Moving focus to the surrounding layout takes it away from the field, which also
            // fires the focus listener above.
            this.requireView().findViewById<RelativeLayout>(R.id.relativeLayout4).requestFocus()

            this.requireView().findViewById<EditText>(R.id.text_view_ricerca_vetrina).setText(null)
            Fragment_attivita.ricercaVetrina = ""
            this.requireView()
                .findViewById<ImageView>(R.id.button_cancella_testo_ricerca).visibility = View.GONE
            it.visibility = View.GONE
            this.hideKeyboard(it)
            // Cancelling reloads the list with an empty search but keeps the current filter.
            getVetrina(Fragment_attivita.filtroVetrina, Fragment_attivita.ricercaVetrina)
        }

        this.requireView().findViewById<ImageView>(R.id.button_cancella_testo_ricerca)
            .setOnClickListener {
                // Unlike cancel, the clear button empties the field and the shared search text
                // without sending a new request; the list keeps the last results until a search or
                // refresh.
                this.requireView().findViewById<EditText>(R.id.text_view_ricerca_vetrina)
                    .setText(null)
                Fragment_attivita.ricercaVetrina = ""

                this.requireView().findViewById<TextView>(R.id.button_annulla_ricerca).visibility = View.VISIBLE
                this.requireView()
                    .findViewById<ImageView>(R.id.button_cancella_testo_ricerca).visibility = View.GONE
            }


        this.requireView().findViewById<EditText>(R.id.text_view_ricerca_vetrina).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    this.let {
                        // The clear button is hidden first and shown again only when the new text
                        // has a non-blank character, so text made only of spaces leaves it hidden.
                        requireView().findViewById<ImageView>(R.id.button_cancella_testo_ricerca).visibility =
                            View.GONE
                        if (s.isNullOrBlank()) {
                        } else {
                            requireView().findViewById<ImageView>(R.id.button_cancella_testo_ricerca).visibility =
                                View.VISIBLE
                        }
                    }
                }

            }
        )


        this.requireView()
            .findViewById<EditText>(R.id.text_view_ricerca_vetrina).setOnEditorActionListener { v, actionId, _ ->
                var handled = false
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // Searches need at least three characters: "ab" only shows a toast, while
                    // "abc" is stored as the shared search text and sent.
                    if (this.requireView()
                            .findViewById<EditText>(R.id.text_view_ricerca_vetrina).text.length >= 3
                    ) {
                        this.hideKeyboard(this.requireView()
                            .findViewById<EditText>(R.id.text_view_ricerca_vetrina))
                        this.requireView()
                            .findViewById<TextView>(R.id.textview_noresults_vetrina).clearFocus()
                        this.requireView()
                            .findViewById<RelativeLayout>(R.id.relativeLayout4).requestFocus()
                        this.requireView().findViewById<TextView>(R.id.button_annulla_ricerca).visibility = View.GONE
                        Fragment_attivita.ricercaVetrina = this.requireView()
                            .findViewById<EditText>(R.id.text_view_ricerca_vetrina).text.toString()
                        // The shared filter is sent along with the new text, so a search does not
                        // reset the chosen filter.
                        this.getVetrina(
                            Fragment_attivita.filtroVetrina,
                            this.requireView().findViewById<EditText>(R.id.text_view_ricerca_vetrina).text.toString()
                        )
                        handled = true
                    } else {
                        this.hideKeyboard(this.requireView()
                            .findViewById<EditText>(R.id.text_view_ricerca_vetrina))
                        Toast.makeText(context, this.context.getString(R.string.enter_3_char), Toast.LENGTH_SHORT)
                            .show()
                    }
                }
                // Returning false for short text or for other IME actions lets the system apply
                // its default handling of the action.
                handled

            }

    }

    private fun setDialogFiltri() {


        // The click handler is a separate listener object that gets this fragment, so it can reach
        // the fragment's shared filter state and reload.
        requireView().findViewById<ImageButton>(R.id.image_view_filtro_vetrina)
            .setOnClickListener(DialogFiltriClickListener(this))

    }
}
