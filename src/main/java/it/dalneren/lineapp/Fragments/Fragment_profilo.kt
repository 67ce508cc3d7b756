/*
 * Builds the profile screen from values cached in AppPreferences and in static fields on
 * LoginActivity, and shows or hides each menu row depending on whether its school id, URL or
 * sponsor is set. Each row either opens a web page through Apri, pushes a fragment into
 * frame_layout_main or fires an external intent. After inflating, onCreateView starts
 * getUtenteProfilo, which posts uid and token on an OkHttp worker thread, stores the parsed
 * DatiUtente in the companion object and switches to the main looper to refresh the name, avatar
 * and external token. The context field is assigned in onAttach, so the view code and the
 * callbacks depend on attachment having happened first.
 */
package it.dalneren.lineapp.Fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.login.LoginManager
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.GsonBuilder
import com.squareup.picasso.Picasso
import it.dalneren.lineapp.LoginActivity
import it.dalneren.lineapp.MainActivity
import it.dalneren.lineapp.Model.DatiUtente
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.Apri
import it.dalneren.lineapp.UtilityClass.CircleTransform
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

class Fragment_profilo : Fragment(){

    /**
     * Holds the host activity as an AppCompatActivity, so a host of any other type makes onAttach
     * throw ClassCastException. Inside this class it shadows the Fragment context property, and it
     * keeps pointing at the activity after the fragment detaches.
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

        val rootView = inflater.inflate(R.layout.fragment_profilo, container, false)

        // This changes the host activity's window rather than the fragment, so the status bar
        // colour stays after leaving this screen unless another screen sets it again.
        // statusBarColor only takes effect when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        val window = context.window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = ContextCompat.getColor(context, R.color.colorPrimaryLight)

        // Shows the cached name at once, and getUtenteProfilo overwrites it when the server
        // answers.
        rootView.findViewById<TextView>(R.id.text_view_profilo_nome_cognome).text = AppPreferences.nome_utente

        // With a null or empty avatar, nothing is loaded and the layout's own image stays.
        if(AppPreferences.avatar != null && AppPreferences.avatar != ""){

            var dimension = 10F
            var coach = false

            // Only the exact string "1" sets coach; blank or any other value leaves it false.
            if (AppPreferences.flag_coach == "1"){
                coach = true
            }

            // CircleTransform gets 1 for a coach and 0 otherwise, always with dimension 10F.
            Picasso.get()
                    .load(AppPreferences.avatar)
                    .transform(CircleTransform(if (coach) 1 else 0, dimension))
                    .into(rootView.findViewById<ImageView>(R.id.image_view_profilo_avatar))
        }


        // Null, empty or whitespace ids all hide the row, so the blank string written at logout
        // hides it too.
        if (AppPreferences.id_scuola.isNullOrBlank()){
            rootView.findViewById<ConstraintLayout>(R.id.layout_profilo_miascuola).visibility = View.GONE
        } else {
            rootView.findViewById<ConstraintLayout>(R.id.layout_profilo_miascuola).setOnClickListener {//Scuola

                val fragment = fragment_dettaglio_scuola(AppPreferences.id_scuola)
                val fragmentManager = context.supportFragmentManager
                MainActivity.presetScuola = "scuola"
                // Unlike commitFragment, this uses add instead of replace, so the profile fragment
                // stays beneath the school detail until Back pops the transaction.
                fragmentManager.beginTransaction().setCustomAnimations(
                        R.anim.fragment_slide_left_enter,
                        R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_right_enter,
                        R.anim.fragment_slide_right_exit
                ).add(R.id.frame_layout_main, fragment).addToBackStack(null).commit()
            }
        }
        rootView.findViewById<ConstraintLayout>(R.id.layout_profilo_recensione).setOnClickListener {//Recensione
            askRatings()
        }

        // Only this row is made VISIBLE again in its else branch. The click reads external_token
        // when it happens, so it uses whatever value getUtenteProfilo has stored by then.
        // Appending "&exttoken=" expects the stored URL to already have a query string.
        if (LoginActivity.url_webcam.isNullOrBlank()){
            rootView.findViewById<ConstraintLayout>(R.id.layout_profilo_webcam).visibility = View.GONE
        } else {
            rootView.findViewById<ConstraintLayout>(R.id.layout_profilo_webcam).visibility = View.VISIBLE
            rootView.findViewById<ConstraintLayout>(R.id.layout_profilo_webcam).setOnClickListener {//Webcam

                Apri(context).web(context.getString(R.string.suggest_webcam), LoginActivity.url_webcam+"&exttoken="+AppPreferences.external_token)
            }
        }

        if (LoginActivity.url_compravendi.isNullOrBlank()){
            rootView.findViewById<ConstraintLayout>(R.id.layout_profilo_buysell).visibility = View.GONE
        } else {
            rootView.findViewById<ConstraintLayout>(R.id.layout_profilo_buysell).setOnClickListener {//Compravendi

                Apri(context).web(context.getString(R.string.buy_sell), LoginActivity.url_compravendi+"&exttoken="+AppPreferences.external_token)
            }
        }

        if (LoginActivity.url_giochi.isNullOrBlank()){
            rootView.findViewById<ConstraintLayout>(R.id.layout_profilo_gioca).visibility = View.GONE
        } else {
            rootView.findViewById<ConstraintLayout>(R.id.layout_profilo_gioca).setOnClickListener {//Giochi
                Apri(context).web("GAMES", LoginActivity.url_giochi+"&exttoken="+AppPreferences.external_token)
            }
        }

        // The row is hidden when sponsor is null or when presenza is false. The link is read at
        // click time through !!.
        if (LoginActivity.sponsor == null){
            rootView.findViewById<ConstraintLayout>(R.id.layout_profilo_sponsor).visibility = View.GONE
        } else {
            if(LoginActivity.sponsor!!.presenza) {
                rootView.findViewById<ConstraintLayout>(R.id.layout_profilo_sponsor).setOnClickListener {//Sponsor.
                    Apri(context).web("SPONSOR", LoginActivity.sponsor!!.link+"&exttoken="+AppPreferences.external_token)
                }
            }else{
                rootView.findViewById<ConstraintLayout>(R.id.layout_profilo_sponsor).visibility = View.GONE
            }
        }

        // Logout order: an async Facebook permission revoke, a synchronous Firebase sign-out,
        // clearing the cached identity, then opening LoginActivity.
        rootView.findViewById<Button>(R.id.button_profilo_logout).setOnClickListener {

            //facebook logout
            if (AccessToken.getCurrentAccessToken() != null) {
                // A DELETE on /me/permissions/ runs asynchronously. The local Facebook token is
                // cleared and LoginManager logs out only inside its callback, which can run after
                // LoginActivity has already been started.
                GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null,
                        HttpMethod.DELETE,
                        GraphRequest.Callback {
                            AccessToken.setCurrentAccessToken(null)
                            LoginManager.getInstance().logOut()
                        }).executeAsync()
            }

            //Firebase logout
            val auth = FirebaseAuth.getInstance()
            auth.signOut()

            // The intent is built from activity, and startActivity goes through activity?., so
            // nothing starts if the fragment is already detached. The current activity is not
            // finished here.
            val intent = Intent(activity, LoginActivity::class.java)
            // Blank strings count as "absent" for the isNullOrBlank checks above. For example,
            // id_scuola "" hides the school row the next time the view is built.
            AppPreferences.uid = ""
            AppPreferences.flag_coach = ""
            AppPreferences.avatar = ""
            AppPreferences.nome_utente = ""
            AppPreferences.logo_scuola = ""
            AppPreferences.id_scuola = ""
            AppPreferences.email = ""
            MainActivity.datiDash = null
            activity?.startActivity(intent)
            LoginActivity.nome_cognome_facebook = ""
        }

        // Social
        rootView.findViewById<ImageButton>(R.id.image_button_instagram).setOnClickListener {

            // Each social button opens Fragment_profilo_info with a title and a fixed URL, and the
            // transaction goes on the back stack.
            val fragment = Fragment_profilo_info("INSTAGRAM","https://www.instagram.com/exampleapp")
            commitFragment(fragment)
        }

        rootView.findViewById<ImageButton>(R.id.image_button_facebook).setOnClickListener {
            val fragment = Fragment_profilo_info("FACEBOOK","https://www.facebook.com/exampleapp")
            commitFragment(fragment)
        }

        rootView.findViewById<ImageButton>(R.id.image_button_web).setOnClickListener {
            val fragment = Fragment_profilo_info("WEBSITE","https://www.exampleapp.example")
            commitFragment(fragment)
        }

        // Le mie Info

        rootView.findViewById<ConstraintLayout>(R.id.layout_profilo_info).setOnClickListener {

            // The page address comes from the pi_url string resource rather than a literal.
            val fragment = Fragment_profilo_info("INFORMATIONS",context.getString(R.string.pi_url))
            commitFragment(fragment)
        }

        rootView.findViewById<ConstraintLayout>(R.id.layout_profilo_privacy).setOnClickListener {

            val fragment = Fragment_profilo_privacy()
            commitFragment(fragment)
        }

        //cerca un utente
        rootView.findViewById<ConstraintLayout>(R.id.layout_profilo_cerca_utente).setOnClickListener {

            // This is the same transaction as commitFragment, written inline. The search fragment
            // starts with null arguments and false.
            val fragment = Fragment_profilo_cerca_utente(null,null, false, null)
            val fragmentManager = context.supportFragmentManager
            fragmentManager.beginTransaction().setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit).replace(R.id.frame_layout_main, fragment).addToBackStack(null)?.commit()
        }

        // condividi
        rootView.findViewById<ConstraintLayout>(R.id.layout_profilo_condividi).setOnClickListener {

            // Sends the store listing link as plain text through a system chooser. If no app
            // handles ACTION_SEND, startActivity throws ActivityNotFoundException, and nothing
            // here catches it.
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=it.dalneren.lineapp")
                type = "text/plain"
            }
            val shareIntent = Intent.createChooser(sendIntent, "Condividi")
            startActivity(shareIntent)
        }

        // contattaci
        rootView.findViewById<ConstraintLayout>(R.id.layout_profilo_contattaci).setOnClickListener {

            val fragment = Fragment_profilo_dettaglio_contattaci()
            commitFragment(fragment)
        }

        //dettaglio profilo
        rootView.findViewById<TextView>(R.id.text_view_profilo_mostra).setOnClickListener {
            // Opens the detail screen for the uid cached at click time.
            val fragment = Fragment_profilo_dettaglio(AppPreferences.uid)

            commitFragment(fragment)
        }
        // Runs every time the view is recreated, including when Back returns here from a replace
        // transaction.
        getUtenteProfilo()
        return rootView
    }

    /**
     * Opens the store listing through the market: scheme. NO_HISTORY and MULTIPLE_TASK keep the
     * store activity out of this app's history and let it run in its own task.
     */
    fun askRatings(){

        val uri = Uri.parse("market://details?id=it.dalneren.lineapp")
        var intent = Intent(Intent.ACTION_VIEW, uri)
        var flags = Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        // FLAG_ACTIVITY_NEW_DOCUMENT is used from API 21 (LOLLIPOP). Older devices get CLEAR_TASK
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            flags = flags or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        }
        else
        {
            flags = flags or Intent.FLAG_ACTIVITY_CLEAR_TASK;
        }
        intent.addFlags(flags)
        try
        {
            startActivity(intent,null)
        }
        catch (e:ActivityNotFoundException) {
            // no store app installed: open the store page in the browser
            startActivity(
                Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="+context.packageName)),
                null
            )
        }
    }

    /**
     * Builds a POST whose body and full URL both come from QueryUrl, and creates a new
     * OkHttpClient on each call.
     */
    private fun getUtenteProfilo(){

        val url = QueryUrl(TipoUrl.GETUTENTEPROFILO)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)

        val client = OkHttpClient()

        val requestBody = url.body.toRequestBody()

        val request = Request.Builder()
                .method("POST", requestBody)
                .url(url.urlCompleto)
                .build()

        // Both callbacks run on an OkHttp worker thread, so every view or Toast update is posted
        // to the main looper.
        client.newCall(request).enqueue(object: Callback {
            override fun onResponse(call: Call, response: Response) {

                // The body can be read only once. A missing body gives null, Gson returns null for
                // a null string, and that path ends in onFailure.
                val body = response.body?.string()

                val gson = GsonBuilder().create()
                // Stored in the companion object, so the last response is shared by every instance
                // of this fragment. An answer that does not parse (an empty body, an error page)
                // goes the way of a failed request.
                val risposta = try {
                    gson.fromJson(body, DatiUtente::class.java)
                } catch (e: Exception) {
                    null
                }
                // Calling onFailure directly reuses its error toast, so a bad response looks the
                // same to the user as a network error.
                if (risposta == null) {
                    onFailure(call, IOException("risposta non valida"))
                    return
                }
                dati = risposta

                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    // Only esito "1" updates the screen. Any other value is ignored without a
                    // message.
                    if (dati.esito == "1") {
                        // The view may be gone if the user left before the response arrived. In
                        // that case nothing is updated, and external_token is not stored either.
                        if (view?.findViewById<TextView>(R.id.text_view_profilo_nome_cognome) != null){
                            // Joins nome and cognome with one space, so "Anna" and "Rossi" become
                            // "Anna Rossi".
                            view!!.findViewById<TextView>(R.id.text_view_profilo_nome_cognome).text = dati.dati_utente.nome + " " + dati.dati_utente.cognome
                            AppPreferences.external_token =  dati.dati_utente.external_token

                            //immagine avatar utente
                            if(!dati.dati_utente.immagine.isNullOrBlank()){
                                var dimension = 10F
                                var coach = false

                                if (dati.dati_utente.flag_coach == "1"){
                                    coach = true
                                }

                                Picasso.get()
                                    .load(dati.dati_utente.immagine)
                                    .transform(CircleTransform(if (coach) 1 else 0, dimension))
                                    .into(view!!.findViewById<ImageView>(R.id.image_view_profilo_avatar))
                            }
                        }
                    }
                }
            }

            override fun onFailure(call: Call, e: IOException) {

                val handler = Handler(Looper.getMainLooper())
                // Uses the stored activity reference, so the toast can still show after this
                // fragment's view is gone.
                handler.post { Toast.makeText(context, context.getString(R.string.request_error), Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * Replaces the content of frame_layout_main with slide-in and slide-out animations and adds
     * the transaction to the back stack without a name. Back therefore restores this fragment,
     * which rebuilds its view and requests the profile again.
     */
    private fun commitFragment(fragment: Fragment){

        val fragmentManager = context.supportFragmentManager
        fragmentManager.beginTransaction().setCustomAnimations(
                R.anim.fragment_slide_left_enter,
                R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_right_enter,
                R.anim.fragment_slide_right_exit
        ).replace(R.id.frame_layout_main, fragment).addToBackStack(null)?.commit()
    }

    /**
     * These static fields outlive any single instance of the fragment.
     */
    companion object{
        var id_post: String? = null
        var id_segnalazione: String? = null
        var id_previsione: String? = null
        /**
         * Assigned only after a parsed response. Reading it before the first successful request
         * throws UninitializedPropertyAccessException.
         */
        lateinit var dati: DatiUtente
    }
}
