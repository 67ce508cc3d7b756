/*
 * Shows a user's profile as a full-screen dialog, either the viewer's own profile or someone
 * else's. onCreate sends the profile request, and its reply is applied on the UI thread through
 * setView. setView fills the screen, wires every click handler and sends a second request that
 * fills the horizontal surfbook gallery. The follow button is handled by impostaLike, which flips
 * the shared like field when the server answers, and saving an edit comes back through
 * onProfiloReceived to load the profile again. All callbacks depend on context having been set in
 * onAttach, which the fragment lifecycle runs before onCreate.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Adapter.GalleryAdapterSurfcam
import it.dalneren.lineapp.Interfacce.CallBackListenerAddSegnalazione
import it.dalneren.lineapp.Interfacce.CallBackListenerEditProfiloUtente
import it.dalneren.lineapp.Model.Bacheca
import it.dalneren.lineapp.Model.DatiUtente
import it.dalneren.lineapp.Model.Segnalazione
import it.dalneren.lineapp.Model.SurfBook
import it.dalneren.lineapp.Model.Utente
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.Apri
import it.dalneren.lineapp.UtilityClass.CallBackListenerAddPost
import it.dalneren.lineapp.UtilityClass.CircleTransform
import it.dalneren.lineapp.UtilityClass.CustomToast
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.TimeZone

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * The uid constructor argument is the profile being shown; onCreateView and setView compare it
 * with AppPreferences.uid to tell the viewer's own profile from someone else's, and every request
 * sends it as id_utente_view or id_utente.
 */
class Fragment_profilo_dettaglio(var uid: String): DialogFragment(),
    CallBackListenerEditProfiloUtente,
    CallBackListenerAddPost,
    CallBackListenerAddSegnalazione {

    /**
     * Set in onAttach by casting the host, so a host that is not an AppCompatActivity throws
     * ClassCastException; every network callback uses it for runOnUiThread, toasts and the
     * activity's fragment manager.
     */
    lateinit var context: AppCompatActivity
    lateinit var dati: DatiUtente
    /**
     * Mirrors the follow state on screen: 1 means the viewer follows this user, 0 means not.
     * setView sets it from seguito, and impostaLike flips it after each successful reply.
     */
    var like: Int = 0



    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context as AppCompatActivity

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Colours the host activity's window rather than the dialog's;
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for statusBarColor to be drawn.
        val window: Window = context.window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(context, R.color.colorPrimaryLight)

        // The request starts before onCreateView has run, and its reply reaches setView only if
        // the view exists at that point.
        getProfiloUtente(uid)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_profilo_dettaglio, container, false)
        // Another user's profile shows the follow button and hides the edit button and mini icon;
        // the viewer's own profile does the reverse.
        if (uid != AppPreferences.uid){
            rootView.findViewById<ImageButton>(R.id.image_view_edit_profilo).visibility = View.GONE
            rootView.findViewById<Button>(R.id.image_button_follow).visibility = View.VISIBLE
            rootView.findViewById<ImageView>(R.id.imageview_minishaka).visibility = View.GONE

        } else{
            rootView.findViewById<Button>(R.id.image_button_follow).visibility = View.GONE
            rootView.findViewById<ImageButton>(R.id.image_view_edit_profilo).visibility = View.VISIBLE
            rootView.findViewById<ImageView>(R.id.imageview_minishaka).visibility = View.VISIBLE
        }


        return rootView
    }

    /**
     * Resolves the colour resource through the image view's own context and applies it as a
     * single-state tint list, so every state of the icon gets the same colour.
     */
    fun setTint(imageView: ImageView, @ColorRes colorRes: Int) {
        ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(ContextCompat.getColor(imageView.context, colorRes)))
    }

    /**
     * Adds the fragment on top of frame_layout_main instead of replacing it, and puts the
     * transaction on the back stack so Back returns to this screen.
     */
    private fun commitFragment(fragment: Fragment) {
        context.supportFragmentManager.beginTransaction().add(R.id.frame_layout_main, fragment).addToBackStack(null).commit()
    }

    /**
     * Must run on the UI thread once the view exists, because every step goes through
     * requireView(); a later call (after an edit) runs it again and sets every listener and the
     * gallery adapter again.
     */
    fun setView(utenteVisualizzato: Utente){
        var coach = false
        // Only seguito == 1 counts as following; any other value shows the Follow button and sets
        // like to 0.
        if (utenteVisualizzato.seguito == 1){
            requireView().findViewById<Button>(R.id.image_button_follow).text = "Following"
            requireView().findViewById<Button>(R.id.image_button_follow).setBackgroundResource(R.drawable.btn_following)
            like = 1
        } else{
            requireView().findViewById<Button>(R.id.image_button_follow).text = "Follow"
            requireView().findViewById<Button>(R.id.image_button_follow).setBackgroundResource(R.drawable.btn_follow)
            like = 0
        }

        // Follows or unfollows the profile owner held in the uid property, not the viewer.
        requireView().findViewById<Button>(R.id.image_button_follow).setOnClickListener {
            impostaLike(uid)
        }

        // flag_coach is compared as the string "1"; coaches get the instructor icon tinted
        // colorSecondary, and coach picks the first CircleTransform argument for the avatar below.
        if (utenteVisualizzato.flag_coach == "1") {
            requireView().findViewById<ImageView>(R.id.image_view_profilo_dettaglio_icona).setImageResource(R.drawable.profile_istruttore_icon)
            setTint(requireView().findViewById(R.id.image_view_profilo_dettaglio_icona), R.color.colorSecondary)
            coach = true
        }

        // A null or blank image URL leaves the avatar from the layout untouched.
        utenteVisualizzato.immagine?.let {
            if (!it.isBlank()) {
                Picasso.get().load(utenteVisualizzato.immagine).transform(CircleTransform(if (coach) 1 else 0, 10f)).into(requireView().findViewById<ImageView>(R.id.image_view_profilo_dettaglio_avatar))
            }
        }

            if (utenteVisualizzato.flag_coach == "1") {
                requireView().findViewById<ConstraintLayout>(R.id.layout_profilo_brevetti).visibility = View.VISIBLE
            }

        // The listener is set for every user, but the certificates panel is made visible only for
        // coaches above.
        requireView().findViewById<ConstraintLayout>(R.id.layout_profilo_brevetti).setOnClickListener {
            val dialog = Fragment_brevetti(uid, false)
            dialog.show(context.supportFragmentManager, "signature")
        }

        requireView().findViewById<TextView>(R.id.text_view_profilo_dettaglio_nome_cognome).text = utenteVisualizzato.nome + " " + utenteVisualizzato.cognome
        requireView().findViewById<TextView>(R.id.text_view_profilo_dettaglio_livello).text = "Surf Lv " + utenteVisualizzato.livello_surf + " " + "\u30FB "
        requireView().findViewById<TextView>(R.id.text_view_profilo_dettaglio_paese).text = utenteVisualizzato.nazione
        requireView().findViewById<TextView>(R.id.text_view_profilo_segnalazioni).text = utenteVisualizzato.numero_segnalazioni
        requireView().findViewById<TextView>(R.id.text_view_profilo_dettaglio_followers).text = utenteVisualizzato.numero_followers + " followers"
        // tipo_ambassador "0", "1" and "2" pick the bronze, silver and gold medals with their
        // titles; any other value leaves the text and medal as the layout defines them.
        when(utenteVisualizzato.tipo_ambassador){
            "0" -> {
                requireView().findViewById<TextView>(R.id.text_view_profilo_dettaglio_segnalazione_testo).text = "Ambassador"
                requireView().findViewById<ImageView>(R.id.image_view_profilo_dettaglio_medaglia).setImageResource(R.drawable.bronze)
            }
            "1" -> {
                requireView().findViewById<TextView>(R.id.text_view_profilo_dettaglio_segnalazione_testo).text = "Fair Ambassador"
                requireView().findViewById<ImageView>(R.id.image_view_profilo_dettaglio_medaglia).setImageResource(R.drawable.silver)
            }
            "2" -> {
                requireView().findViewById<TextView>(R.id.text_view_profilo_dettaglio_segnalazione_testo).text = "Top Ambassador"
                requireView().findViewById<ImageView>(R.id.image_view_profilo_dettaglio_medaglia).setImageResource(R.drawable.gold)
            }
        }

        // Only an empty string hides the introduction line; any other value is shown as it is.
        if (utenteVisualizzato.frase_presentazione != ""){
            requireView().findViewById<TextView>(R.id.textView_frasepresentazione).text = utenteVisualizzato.frase_presentazione
        } else{
            requireView().findViewById<TextView>(R.id.textView_frasepresentazione).visibility = View.GONE
        }


        requireView().findViewById<ImageButton>(R.id.image_view_edit_profilo).setOnClickListener {
            // The edit dialog gets this fragment as its callback, so saving leads to
            // onProfiloReceived.
            val dialog = Fragment_edit_profilo(utenteVisualizzato, this)
            dialog.show(context.supportFragmentManager, "signature")
        }

        requireView().findViewById<TextView>(R.id.textview_noresults_gallery_profilo).visibility = View.GONE

        // The offset in force now, daylight saving time included.
        val timezoneOffsetMillis: Int = TimeZone.getDefault().getOffset(System.currentTimeMillis())
        // Integer division truncates toward zero: an offset of +5:30 is 19800000 ms and gives 5,
        // and -9:30 is -34200000 ms and gives -9.
        val timezoneOffsetHours = timezoneOffsetMillis / 3600000
        // Chiamata surfbook
        val post = QueryUrl(TipoUrl.GETSURFBOOK)
        post.addParam("uid",AppPreferences.uid)
        post.addParam("token",AppPreferences.token)
        post.addParam("id_utente_view",uid)
        post.addParam("fuso_orario",timezoneOffsetHours.toString())


        val client = OkHttpClient()
        val body = post.body.toRequestBody()
        // Filled on the UI thread inside the reply handler, and handed to a new adapter only after
        // the whole array has been read.
        val surfcams = ArrayList<SurfBook>()
        client.newCall(
            Request.Builder().post(body).url(post.urlCompleto).build()
        ).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                context.runOnUiThread {
                    CustomToast().show(context, "Connection error")
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // A reply with a non-2xx HTTP code is ignored without any message.
                if (response.isSuccessful) {
                    var responseString: String = ""
                    try {
                        // The body is read on OkHttp's background thread; only the JSON parsing
                        // and view changes move to the UI thread.
                        responseString = response.body!!.string()

                        context.runOnUiThread {
                                try {
                                    val jsonObject = JSONObject(responseString)
                                    // The match compares the boxed value: a JSON number 1 gives an
                                    // Integer and enters the first branch, while a string "1"
                                    // falls through to else.
                                    when (jsonObject["status"]) {
                                        1 -> {

                                            val arrayOggetti = jsonObject.getJSONArray("data")
                                            // An empty data array leaves the gallery title hidden
                                            // and the RecyclerView without an adapter.
                                            if (arrayOggetti.length() != 0) {
                                                for (i in 0 until arrayOggetti.length()) {
                                                    val surfbook = SurfBook()
                                                    // An element that is not a JSON object throws here;
                                                    // the catch below only prints it, so no gallery is
                                                    // shown at all.
                                                    surfbook.findData(arrayOggetti[i] as JSONObject)
                                                    surfcams.add(surfbook)
                                                }
                                                requireView().findViewById<TextView>(R.id.text_view_gallery_surfcam_profilo).visibility = View.VISIBLE

                                                val galleryAdapter = GalleryAdapterSurfcam(surfcams, context)
                                                val horizontalLayoutManager = LinearLayoutManager(
                                                    context,
                                                    LinearLayoutManager.HORIZONTAL,
                                                    false
                                                )
                                                requireView().findViewById<RecyclerView>(R.id.recyclerview_gallery_utente_surfcam).adapter =
                                                    galleryAdapter
                                                requireView().findViewById<RecyclerView>(R.id.recyclerview_gallery_utente_surfcam).layoutManager =
                                                    horizontalLayoutManager
                                                // Keeps the horizontal list from dispatching its
                                                // scrolling to an enclosing scrolling parent.
                                                requireView().findViewById<RecyclerView>(R.id.recyclerview_gallery_utente_surfcam).isNestedScrollingEnabled = false

                                            }
                                        }
                                        //nessun surfcam trovato
                                        0 -> {

                                        }
                                        else -> {
                                            // Shown for any status other than 0 or 1.
                                            CustomToast().show(context, "The reported status does not exist")
                                        }
                                    }

                                } catch (ex : Exception){
                                    ex.printStackTrace()
                                }

                        }

                    } catch (e: Exception) {
                        context.runOnUiThread {
                            // Covers a failure while reading the body; parsing errors on the UI
                            // thread are caught separately and only printed.
                            CustomToast().show(context, "Exception" + e.message.orEmpty())
                        }
                    }

                }
            }
        })

        // Only the first school in arr_admin_scuole is shown; an empty list hides the whole school
        // row.
        if (utenteVisualizzato.arr_admin_scuole.size == 0) {
            requireView().findViewById<LinearLayout>(R.id.layout_scuola_associata).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_scuola_associata).visibility = View.VISIBLE
            Picasso.get().load(utenteVisualizzato.arr_admin_scuole[0].logo_scuola).transform(CircleTransform(2, 10f)).into(requireView().findViewById<ImageView>(R.id.scuola_associata_avatar))
            var span: ImageSpan? = null
            // Neither flag set gives the plain name; federazione alone gives a star, adaptive
            // alone the adaptive icon, and both the combined icon. Flag values other than 0 or 1
            // leave span null.
            if (utenteVisualizzato.arr_admin_scuole[0].flag_federazione == 0 && utenteVisualizzato.arr_admin_scuole[0].flag_adaptive == 0) {
                requireView().findViewById<TextView>(R.id.text_view_nome_scuola_associata).text = utenteVisualizzato.arr_admin_scuole[0].nome_scuola
            } else {
                if (utenteVisualizzato.arr_admin_scuole[0].flag_federazione == 1 && utenteVisualizzato.arr_admin_scuole[0].flag_adaptive == 0) {
                    span = ImageSpan(context, R.drawable.star, ImageSpan.ALIGN_BASELINE)
                }
                if (utenteVisualizzato.arr_admin_scuole[0].flag_federazione == 0 && utenteVisualizzato.arr_admin_scuole[0].flag_adaptive == 1) {
                    span = ImageSpan(context, R.drawable.adaptive_icon, ImageSpan.ALIGN_BASELINE)
                }
                if (utenteVisualizzato.arr_admin_scuole[0].flag_federazione == 1 && utenteVisualizzato.arr_admin_scuole[0].flag_adaptive == 1) {
                    span = ImageSpan(context, R.drawable.federazione_adaptive, ImageSpan.ALIGN_BASELINE)
                }
                // The icon replaces the trailing space: for "Surf Club" the text becomes "Surf
                // Club " of length 10, and the span covers index 9 to 10.
                val txt = utenteVisualizzato.arr_admin_scuole[0].nome_scuola + " "
                val length = txt.length
                val sb = SpannableString(txt)
                sb.setSpan(span, length - 1, length, 0)
                requireView().findViewById<TextView>(R.id.text_view_nome_scuola_associata).text = sb
            }
            requireView().findViewById<TextView>(R.id.text_view_localita_scuola_associata).text = utenteVisualizzato.arr_admin_scuole[0].region + " " + utenteVisualizzato.arr_admin_scuole[0].subregion
            requireView().findViewById<LinearLayout>(R.id.layout_scuola_associata).setOnClickListener {
                Apri(context).scuola(utenteVisualizzato.arr_admin_scuole[0].id)
            }
        }

        requireView().findViewById<ImageButton>(R.id.image_button_profilo_dettaglio_back).setOnClickListener {
            // Pops the activity's fragment back stack instead of calling dismiss on this dialog.
            context.supportFragmentManager.popBackStack()
        }

        requireView().findViewById<TextView>(R.id.text_view_profilo_dettaglio_followers).setOnClickListener {
            // The followers text and the followed-users panel both open Apri(context).like for
            // this uid, with first argument 2 here and 1 for the followed-users panel.
            Apri(context).like(2, uid)
        }

        requireView().findViewById<ConstraintLayout>(R.id.layout_profilo_dettaglio_spot_seguiti).setOnClickListener {
            // Passes the favourite spot list as received in the profile reply; no further request
            // is made here.
            commitFragment(Fragment_profilo_dettaglio_spot_preferiti(utenteVisualizzato.arr_preferiti.spot))
        }

        requireView().findViewById<ConstraintLayout>(R.id.layout_profilo_dettaglio_utenti_seguiti).setOnClickListener {
            Apri(context).like(1, uid)
        }

        requireView().findViewById<ConstraintLayout>(R.id.layout_profilo_dettaglio_scuole_seguite).setOnClickListener {
            commitFragment(Fragment_profilo_dettaglio_scuole_seguite(utenteVisualizzato.arr_preferiti.scuole))
        }
    }

    /**
     * The uid parameter shadows the property: onCreate passes the shown user, and
     * onProfiloReceived passes the viewer's own uid.
     */
    fun getProfiloUtente(uid: String){
        val queryUrl = QueryUrl(TipoUrl.GETUTENTEPROFILO)
        queryUrl.addParam("uid",AppPreferences.uid)
        queryUrl.addParam("token",AppPreferences.token)
        queryUrl.addParam("id_utente_view",uid)

        val client = OkHttpClient()

        val body = queryUrl.body.toRequestBody()
        client.newCall(Request.Builder().post(body).url(queryUrl.urlCompleto).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                context.runOnUiThread {
                    CustomToast().show(context, "Connection error")
                }
            }
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    try {
                        // Utente is built from the JSON on the background thread, and only setView
                        // is posted to the UI thread.
                        val jsonObject = JSONObject(response.body!!.string())
                        if (jsonObject["status"] == 1) {
                            val utente = Utente()
                            utente.findData(jsonObject.getJSONObject("data"))
                            context.runOnUiThread {
                                // the dialog may have been closed before the reply arrived
                                if (view != null) setView(utente)
                            }
                        }
                    } catch (e: Exception) {
                        // Any parsing or Utente.findData error is only printed, so the screen
                        // keeps its layout defaults with no message to the user.
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * The Utente passed in is not used; the avatar is cleared so the old picture does not stay
     * while the own profile is fetched again and setView redraws everything.
     */
    override fun onProfiloReceived(utente: Utente) {
        requireView().findViewById<ImageView>(R.id.image_view_profilo_dettaglio_avatar).setImageResource(0)
        getProfiloUtente(AppPreferences.uid)
    }

    /**
     * Writes the bitmap as PNG to the root of external storage under the given name. On an
     * exception it still returns file, which can then be non-null but hold incomplete content.
     */
    fun bitmapToFile(bitmap: Bitmap, // Your bitmap image
                     fileNameToSave: String // File name like "image.png"
    ): File? {
        var file: File? = null
        return try {
            file = File(Environment.getExternalStorageDirectory().toString() + File.separator + fileNameToSave)
            // createNewFile returns false when the file already exists, and the FileOutputStream
            // below then overwrites its content.
            file.createNewFile()

            //Convert bitmap to byte array
            val bos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos)
            val bitmapdata = bos.toByteArray()

            //write the bytes in file
            val fos = FileOutputStream(file)
            fos.write(bitmapdata)
            fos.flush()
            fos.close()
            file
        } catch (e: Exception) {
            e.printStackTrace()
            file
        }
    }

    /**
     * The request carries no wanted state, only the two users, and on a 2xx reply the button flips
     * from the local like value without reading the body.
     */
    private fun impostaLike(uid: String) {
        var query = QueryUrl(TipoUrl.SETFOLLOWUTENTE)
        query.addParam("uid",AppPreferences.uid)
        query.addParam("token",AppPreferences.token)
        query.addParam("id_utente", uid)

        val client = OkHttpClient()
        var body = query.body.toRequestBody()
        client.newCall(Request.Builder().post(body).url(query.urlCompleto).build()).enqueue(
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    context.runOnUiThread {
                        CustomToast().show(context, "Connection error")
                    }
                }
                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        context.runOnUiThread {
                            // the dialog may have been closed before the reply arrived
                            if (view == null) return@runOnUiThread
                            val button = requireView().findViewById<Button>(R.id.image_button_follow)
                            // With like == 1 the button turns to "Follow" and like becomes 0; with
                            // 0 it turns to "Following" and like becomes 1.
                            if (like == 1) {
                                button.text = "Follow"
                                button.setBackgroundResource(R.drawable.btn_follow)
                                like = 0
                            } else {
                                button.text = "Following"
                                button.setBackgroundResource(R.drawable.btn_following)
                                like = 1
                            }
                        }
                    }
                }
            }
        )
    }

    override fun getTheme(): Int {
        // The theme is returned from getTheme, so it applies whenever the dialog's window is
        // created.
        return R.style.DialogTheme
    }

    override fun onDataReceived(bacheca: Bacheca?) {

    }

    override fun onDataReceived(segnalazione: Segnalazione?) {

    }

    companion object {
        /**
         * A companion field, so one value is shared by every instance for the life of the process.
         */
        var avatarCambiato = false
    }

}
