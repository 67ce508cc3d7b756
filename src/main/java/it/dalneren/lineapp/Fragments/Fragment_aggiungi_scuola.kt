/*
 * Shows a dialog form that creates a school when the constructor gets null, or shows, edits and
 * deletes the school it is given, and sends the form to the server through OkHttp. Each switch
 * listener copies its state into a field of this class. The text fields are read only when a
 * request is built, and the three type values and five activity values are joined into comma
 * separated strings such as "1, 0, 1". The logo comes from the gallery or the camera:
 * onActivityResult shows it in the avatar view and keeps a JPEG copy in the shared stream. In edit
 * mode that copy is uploaded at once through modificaLogo, while in create mode salvaScuola sends
 * fields and logo together after controllaDati passes.
 */
package it.dalneren.lineapp.Fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import com.squareup.picasso.Picasso

import it.dalneren.lineapp.MainActivity
import it.dalneren.lineapp.Model.Scuola
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.CircleTransform
import it.dalneren.lineapp.UtilityClass.DisabilitaPulsanti
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * scuola selects the mode: null means a new school, non-null means the given school is shown and
 * edited. modificaLogo, modificaScuola and aggiornaDati dereference it with !!, so they need it
 * non-null.
 */
class Fragment_aggiungi_scuola(var scuola: Scuola?) : DialogFragment() {


    /**
     * Assigned in onAttach, which runs before onCreateView, so it can be read from onCreateView
     * onward; reading it before attach throws UninitializedPropertyAccessException.
     */
    lateinit var context: AppCompatActivity
    /**
     * Non-null only after takeImage, and pickImage sets it back to null. The upload code checks it
     * to choose between sending the camera file and sending the bytes in stream.
     */
    var  photoFile: File? = null
    /**
     * Records that a logo was chosen in this dialog. onActivityResult sets it to a non-blank value
     * on success and to an empty string on any other result. controllaDati refuses to create a
     * school while it is null or blank.
     */
    var imgPath: String? = null
    /**
     * Integer flags sent as "0" or "1". In edit mode mostraDati seeds them from the school, so
     * untouched switches resend the stored values.
     */
    var flagAccettaMembri = 0
    var flagAdaptive = 0
    var flagBachecaAperta = 0
    var flagFederazione = 0

    /**
     * String "0"/"1" values that become the tipologia entries, joined in the order surf, windsurf,
     * kitesurf.
     */
    var tipoScuolaSurf ="0"
    var tipoScuolaWindSurf = "0"
    var tipoScuolaKiteSurf = "0"

    /**
     * Activity values, joined in the order SUP, yoga, SUP yoga, surfskate, surf training rather
     * than in field order. mostraDati reads the same positions back, so the join order and the
     * parse order must stay in step.
     */
    var attivitaScuolaSUP = "0"
    var attivitaScuolaSUPYoga = "0"
    var attivitaScuolaYoga = "0"
    var attivitaScuolaSurfSkate = "0"
    var attivitaScuolaSurfTraining = "0"



    /**
     * Holds the JPEG bytes of the last logo placed in the avatar view. onActivityResult resets it
     * before each write, and salvaScuola sends its contents when there is no camera file.
     */
    val stream = ByteArrayOutputStream()
    /**
     * Prefix for camera temp files, and for the upload name logo_00_01.jpg used when the bytes
     * come from stream.
     */
    private val FILENAME = "logo_"
    /**
     * Request codes that onActivityResult compares to tell a gallery pick from a camera shot.
     */
    private val IMAGEPICKCODE = 1000
    private val IMAGETAKECODE = 1002


    override fun onAttach(context: Context) {
        super.onAttach(context)
            // Throws ClassCastException if the host is not an AppCompatActivity. Later code uses
            // its supportFragmentManager and string resources through this field.
            this.context = context as AppCompatActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_aggiungi_scuola, container, false)

        // Create mode has nothing to delete, so the delete button is hidden. Edit mode relabels
        // the main button with the save string.
        if (scuola==null){
            val cancella = view.findViewById<Button>(R.id.button_cancella_scuola)
            cancella.visibility = View.GONE
        }else {
            val aggiungi_scuola = view.findViewById<Button>(R.id.button_aggiungi_scuola)
            aggiungi_scuola.text =context.getString(R.string.save)
        }


        view.findViewById<Button>(R.id.button_cancella_scuola).setOnClickListener {
            cancellaScuola()
        }

        view.findViewById<ImageButton>(R.id.image_view_fragment_agg_scuola_chiudi).setOnClickListener {
            dismiss()
        }

        // Each switch listener only records its state. Nothing is sent until the main button or
        // the delete confirmation is pressed.
        view.findViewById<Switch>(R.id.switch_scuola_surf).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                tipoScuolaSurf = "1"
            } else{
                tipoScuolaSurf="0"
            }
        }


        view.findViewById<Switch>(R.id.switch_scuola_windsurf).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                tipoScuolaWindSurf = "1"
            } else{
                tipoScuolaWindSurf="0"
            }
        }

        view.findViewById<Switch>(R.id.switch_scuola_kitesurf).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                tipoScuolaKiteSurf = "1"
            } else{
                tipoScuolaKiteSurf="0"
            }
        }

        view.findViewById<Switch>(R.id.switch_addscuola_sup).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                attivitaScuolaSUP = "1"
            } else{
                attivitaScuolaSUP="0"
            }
        }

        view.findViewById<Switch>(R.id.switch_addscuola_supyoga).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                attivitaScuolaSUPYoga = "1"
            } else{
                attivitaScuolaSUPYoga="0"
            }
        }

        view.findViewById<Switch>(R.id.switch_addscuola_yoga).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                attivitaScuolaYoga = "1"
            } else{
                attivitaScuolaYoga="0"
            }
        }

        view.findViewById<Switch>(R.id.switch_addscuola_surfskate).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                attivitaScuolaSurfSkate = "1"
            } else{
                attivitaScuolaSurfSkate="0"
            }
        }

        view.findViewById<Switch>(R.id.switch_addscuola_surftraining).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                attivitaScuolaSurfTraining = "1"
            } else{
                attivitaScuolaSurfTraining="0"
            }
        }

        view.findViewById<Switch>(R.id.switch_nuovi_membri).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                flagAccettaMembri = 1
            } else{
               flagAccettaMembri=0
            }
        }


        // Image requests started through pickImage or takeImage return through onActivityResult,
        // which fills the avatar view and stream.
        view.findViewById<ImageButton>(R.id.image_view_scelta_scuola_avatar).setOnClickListener (
            LogoScuolaClickListener(this, view)
        )



        view.findViewById<Switch>(R.id.switch_scuola_adaptivesurf).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                flagAdaptive = 1
            } else{
                flagAdaptive=0
            }
        }

        view.findViewById<Switch>(R.id.switch_bacheca_aperta).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                flagBachecaAperta = 1
            } else{
                flagBachecaAperta=0
            }
        }

        view.findViewById<Switch>(R.id.switch_federazione).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                flagFederazione = 1
            } else{
                flagFederazione=0
            }
        }



        // The same button saves changes when a school was given and creates a new school
        // otherwise. Only the create path validates its input through controllaDati.
        view.findViewById<Button>(R.id.button_aggiungi_scuola).setOnClickListener {


            if (scuola!=null){
                modificaScuola()
            }else
                salvaScuola()
        }


        // Runs after every listener is registered, so a switch that mostraDati checks also fires
        // its listener. The field gets the same value either way.
        if (scuola!=null)
            mostraDati(scuola!!, view)


        return view
    }


    /**
     * File.createTempFile adds characters to the prefix to make a unique name ending in .jpg in
     * the app's external pictures directory. Each call creates a new file, and it throws
     * IOException if the file cannot be created.
     */
    private fun getPhotoFile(fileName: String): File {

        val storageDirectory =context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(fileName, ".jpg", storageDirectory)

    }

    /**
     * Uploads a new logo for the existing school straight away, so edit mode needs no separate
     * save for the picture. With photoFile null (a gallery pick) it sends bytes as logo_00_01.jpg.
     * With a camera file it recompresses that file in place and sends the file, and bytes is
     * ignored.
     */
    private fun modificaLogo(bytes:ByteArray){

        val btnAggiungiScuola = requireView().findViewById<Button>(R.id.button_aggiungi_scuola)
        val progress = requireView().findViewById<LinearLayout>(R.id.layout_please_wait)
        val msgProgress = requireView().findViewById<TextView>(R.id.text_view_operazione_in_corso)

        val pulsanti = DisabilitaPulsanti(btnAggiungiScuola, progress, msgProgress)

        val msgAttendere = context.getString(R.string.please_wait)

        // Shows the waiting message, and modificaLogoCallback later receives the same pulsanti.
        pulsanti.progress(true, msgAttendere)


        val urllink = QueryUrl(TipoUrl.SETSCUOLAIMMAGINE)


        var client = OkHttpClient()

        val requestBody: MultipartBody.Builder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)

            .addFormDataPart("uid", AppPreferences.uid)
            .addFormDataPart("token", AppPreferences.token)
            .addFormDataPart("id_scuola", scuola!!.id)

        if (photoFile == null) {
            requestBody.addFormDataPart("parametro", "immagine")
            requestBody.addFormDataPart("file", FILENAME + "00_01.jpg",
                RequestBody.create("multipart/form-data".toMediaTypeOrNull(), bytes))

        } else {
            try {
                // Decoding the camera file and writing it back at JPEG quality 50 shrinks it
                // before upload. A failed decode yields null, which fails the non-null Bitmap
                // assignment. Any error is only printed, and the file is uploaded as it then
                // stands on disk.
                val bitmap: Bitmap = BitmapFactory.decodeFile(photoFile!!.path)
                bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    50,
                    FileOutputStream(photoFile!!)
                )

            } catch (e: Throwable) {
                e.printStackTrace()
            }

            requestBody.addFormDataPart("parametro", "immagine")
            requestBody.addFormDataPart(
                "file", photoFile!!.name,
                RequestBody.create(
                    "multipart/form-data".toMediaTypeOrNull(), (photoFile!!)
                )
            )
        }

        // The call is enqueued on OkHttp's threads, so this method returns at once and
        // modificaLogoCallback handles the reply.
        val requestBodyComplete: RequestBody = requestBody.build()

        //Finalizzo la REQUEST
        val request: Request = Request.Builder()
            .url(urllink.urlCompleto)
            .post(requestBodyComplete)
            .build()

        //Invio la request
        client.newCall(request).enqueue(modificaLogoCallback(this,pulsanti))


    }

    /**
     * Asks for confirmation in a custom dialog before deleting. The wait indicator is shown before
     * the dialog opens. cancelDialogListener receives the dialog together with pulsanti, and
     * ConfermaCancellaScuolaListener receives this fragment and the dialog.
     */
    private fun  cancellaScuola(){
               val btnAggiungiScuola = requireView().findViewById<Button>(R.id.button_aggiungi_scuola)
       val progress = requireView().findViewById<LinearLayout>(R.id.layout_please_wait)
       val msgProgress = requireView().findViewById<TextView>(R.id.text_view_operazione_in_corso)

               val pulsanti = DisabilitaPulsanti(btnAggiungiScuola, progress, msgProgress)

               val msgAttendere = context.getString(R.string.please_wait)

               pulsanti.progress(true, msgAttendere)




        //Prima di procedere ottengo la conferma dall'utente


        val builder = AlertDialog.Builder(requireContext())
        val inflater = layoutInflater
        val view1 = inflater.inflate(R.layout.fragment_dialog_custom, null)
        builder.setView(view1)




        val dialog: AlertDialog = builder.create()
        dialog.show()

        val window = dialog.window
        // Clears the default window background, so only the inflated layout's own background
        // shows.
        if (window != null)
            window.setBackgroundDrawableResource(android.R.color.transparent)

        val titolo = view1.findViewById<TextView>(R.id.textView_titolo_dialog)
        titolo.text =  context.getString(R.string.delete_surf_school)

        val testo = view1.findViewById<TextView>(R.id.text_view_msg_dialog)
        testo.text =  context.getString(R.string.delete_school_confirm)

        view1.findViewById<Button>(R.id.button_cancel_dialog).setOnClickListener (
            cancelDialogListener(dialog, pulsanti)
        )


        view1.findViewById<Button>(R.id.button_confirm_dialog).setOnClickListener(
            ConfermaCancellaScuolaListener(this, dialog)

        )

    }

    /**
     * Copies the school into the form and into the switch fields. Only "on" states are applied: an
     * "off" entry leaves both the switch and its field at their defaults.
     */
    private  fun mostraDati(scuolaMostra: Scuola, view: View){

        Picasso.get().load(scuolaMostra.logo)
            .transform(CircleTransform(2,10F))
            .into(view.findViewById<ImageView>(R.id.image_view_edit_profilo_avatar))

        view.findViewById<EditText>(R.id.edit_text_nome_scuola).setText(scuolaMostra.nome)
        view.findViewById<EditText>(R.id.edit_text_indirizzo_scuola).setText(scuolaMostra.indirizzo1)
        view.findViewById<EditText>(R.id.edit_text_cap_scuola).setText(scuolaMostra.cap1)
        view.findViewById<EditText>(R.id.edit_text_indirizzo2_scuola).setText(scuolaMostra.indirizzo2)

        // Expects at least three comma separated entries, as the requests write them, and fewer
        // throw ArrayIndexOutOfBoundsException. trim is needed because the stored format puts a
        // space after each comma. Any entry other than "0" counts as on, so "1, 0, 1" turns on
        // surf and kitesurf.
        val tipologia = scuolaMostra.tipologia.split(",").toTypedArray()

        if(tipologia[0].trim()!="0"){
            view.findViewById<Switch>(R.id.switch_scuola_surf).isChecked = true
            tipoScuolaSurf = "1"
        }

        if(tipologia[1].trim()!="0"){
            view.findViewById<Switch>(R.id.switch_scuola_windsurf).isChecked = true
            tipoScuolaWindSurf = "1"
        }

        if(tipologia[2].trim()!="0"){
            view.findViewById<Switch>(R.id.switch_scuola_kitesurf).isChecked = true
            tipoScuolaKiteSurf = "1"
        }


        // The federation flag is copied as stored, whether or not its switch was checked.
        if(scuolaMostra.flag_federazione ==1){
            view.findViewById<Switch>(R.id.switch_federazione).isChecked = true
        }
        flagFederazione = scuolaMostra.flag_federazione


        view.findViewById<EditText>(R.id.edit_text_scuola_telefono).setText(scuolaMostra.tel1)
        view.findViewById<EditText>(R.id.edit_text_numero_wapp).setText(scuolaMostra.tel2)
        view.findViewById<EditText>(R.id.edit_text_email_scuola).setText(scuolaMostra.email)
        view.findViewById<EditText>(R.id.edit_text_website_scuola).setText(scuolaMostra.website)


        if(scuolaMostra.flag_bacheca_aperta ==1){
            view.findViewById<Switch>(R.id.switch_bacheca_aperta).isChecked = true
        }

        if(scuolaMostra.flag_accetta_membri ==1){
            view.findViewById<Switch>(R.id.switch_nuovi_membri).isChecked = true
        }

        if(scuolaMostra.flag_adaptive ==1){
            view.findViewById<Switch>(R.id.switch_scuola_adaptivesurf).isChecked = true
        }

        flagBachecaAperta = scuolaMostra.flag_bacheca_aperta
        flagAccettaMembri = scuolaMostra.flag_accetta_membri
        flagAdaptive = scuolaMostra.flag_adaptive

        // Needs five entries in the join order. Unlike tipologia, an activity is on only when its
        // entry is exactly "1". For "0, 1, 0, 0, 1" the yoga and surf training switches are
        // checked.
        val attivita = scuolaMostra.attivita.split(",").toTypedArray()

        if(attivita[0].trim()=="1"){
            view.findViewById<Switch>(R.id.switch_addscuola_sup).isChecked = true
            attivitaScuolaSUP = "1"
        }

        if(attivita[1].trim()=="1"){
            view.findViewById<Switch>(R.id.switch_addscuola_yoga).isChecked = true
            attivitaScuolaYoga = "1"
        }

        if(attivita[2].trim()=="1"){
            view.findViewById<Switch>(R.id.switch_addscuola_supyoga).isChecked = true
            attivitaScuolaSUPYoga = "1"
        }

        if(attivita[3].trim()=="1"){
            view.findViewById<Switch>(R.id.switch_addscuola_surfskate).isChecked = true
            attivitaScuolaSurfSkate = "1"
        }

        if(attivita[4].trim()=="1"){
            view.findViewById<Switch>(R.id.switch_addscuola_surftraining).isChecked = true
            attivitaScuolaSurfTraining = "1"
        }


        view.findViewById<EditText>(R.id.edit_text_frase_presentazione_scuola).setText(scuolaMostra.frase_presentazione)


    }

    /**
     * Hides the soft keyboard shown for the window that holds the given view.
     */
    private fun hideKeyboard(view: View) {

        val inputMethodManager =
            view.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)

    }

    /**
     * Writes the current form into the given scuola object in place, using the same joined formats
     * as the requests. It also stores the name in AppPreferences.nome_scuola, and it throws if
     * scuola is null or the view is gone.
     */
    fun aggiornaDati(){

        scuola!!.nome = requireView().findViewById<EditText>(R.id.edit_text_nome_scuola).text.toString()
        scuola!!.indirizzo1 = requireView().findViewById<EditText>(R.id.edit_text_indirizzo_scuola).text.toString()
        scuola!!.cap1 = requireView().findViewById<EditText>(R.id.edit_text_cap_scuola).text.toString()
        scuola!!.indirizzo2 = requireView().findViewById<EditText>(R.id.edit_text_indirizzo2_scuola).text.toString()

        scuola!!.flag_federazione = this.flagFederazione

        scuola!!.tel1 = requireView().findViewById<EditText>(R.id.edit_text_scuola_telefono).text.toString()
        scuola!!.tel2 = requireView().findViewById<EditText>(R.id.edit_text_numero_wapp).text.toString()
        scuola!!.email = requireView().findViewById<EditText>(R.id.edit_text_email_scuola).text.toString()
        scuola!!.website = requireView().findViewById<EditText>(R.id.edit_text_website_scuola).text.toString()

        scuola!!.flag_bacheca_aperta = this.flagBachecaAperta
        scuola!!.flag_accetta_membri = this.flagAccettaMembri
        scuola!!.flag_adaptive = this.flagAdaptive

        scuola!!.tipologia = "$tipoScuolaSurf, $tipoScuolaWindSurf, $tipoScuolaKiteSurf"
        scuola!!.attivita = "$attivitaScuolaSUP, $attivitaScuolaYoga, $attivitaScuolaSUPYoga, $attivitaScuolaSurfSkate, $attivitaScuolaSurfTraining"

        scuola!!.frase_presentazione = requireView().findViewById<EditText>(R.id.edit_text_frase_presentazione_scuola).text.toString()

        AppPreferences.nome_scuola = scuola!!.nome

    }


    /**
     * Sends the edited fields to the MODSCUOLA endpoint. No validation runs on this path, so empty
     * fields are sent as empty values. The parameters are collected in QueryUrl and posted as its
     * body string.
     */
    private fun modificaScuola(){

        val btnAggiungiScuola = requireView().findViewById<Button>(R.id.button_aggiungi_scuola)
        val progress = requireView().findViewById<LinearLayout>(R.id.layout_please_wait)
        val msgProgress = requireView().findViewById<TextView>(R.id.text_view_operazione_in_corso)

        val pulsanti = DisabilitaPulsanti(btnAggiungiScuola, progress, msgProgress)

        pulsanti.disabilita()
        val msgAttendere = context.getString(R.string.please_wait)

        pulsanti.progress(true, msgAttendere)


        val urllink = QueryUrl(TipoUrl.MODSCUOLA)


        urllink.addParam("uid", AppPreferences.uid)
        urllink.addParam("token", AppPreferences.token)
        urllink.addParam("nome_scuola",requireView().findViewById<EditText>(R.id.edit_text_nome_scuola).text.toString() )
        urllink.addParam("indirizzo1",requireView().findViewById<EditText>(R.id.edit_text_indirizzo_scuola).text.toString() )
        urllink.addParam("cap1",requireView().findViewById<EditText>(R.id.edit_text_cap_scuola).text.toString() )
        urllink.addParam("indirizzo2",requireView().findViewById<EditText>(R.id.edit_text_indirizzo2_scuola).text.toString() )

        urllink.addParam("flag_federazione",flagFederazione.toString() )

        urllink.addParam("tel1", requireView().findViewById<EditText>(R.id.edit_text_scuola_telefono).text.toString())
        urllink.addParam("tel2", requireView().findViewById<EditText>(R.id.edit_text_numero_wapp).text.toString())
        urllink.addParam("email", requireView().findViewById<EditText>(R.id.edit_text_email_scuola).text.toString())
        urllink.addParam("website", requireView().findViewById<EditText>(R.id.edit_text_website_scuola).text.toString())

        urllink.addParam("flag_bacheca_aperta",flagBachecaAperta.toString() )
        urllink.addParam("flag_accetta_membri",flagAccettaMembri.toString() )
        urllink.addParam("flag_adaptive",flagAdaptive.toString() )

        urllink.addParam("flag_owner_scuola","1" )

        urllink.addParam("tipologia", "$tipoScuolaSurf, $tipoScuolaWindSurf, $tipoScuolaKiteSurf" )

        urllink.addParam("attivita","$attivitaScuolaSUP, $attivitaScuolaYoga, $attivitaScuolaSUPYoga, $attivitaScuolaSurfSkate, $attivitaScuolaSurfTraining")

        urllink.addParam("frase_presentazione",requireView().findViewById<EditText>(R.id.edit_text_frase_presentazione_scuola).text.toString() )
        urllink.addParam("id_scuola",scuola!!.id )


        val urlString: String = urllink.urlCompleto
        val query: String = urllink.body


        val client = OkHttpClient()

        // With a null media type, OkHttp sends the string as UTF-8 and adds no Content-Type header
        // for it.
        val body = RequestBody.create(null, query)

        //Finalizzo la REQUEST
        val request: Request = Request.Builder()
            .method("POST", body)
            .url(urlString)
            .build()

        //Invio la request
        client.newCall(request).enqueue(modificaScuolaCallback(this))

    }

    /**
     * Checks name, address, postal code and email in that order. At the first empty one it shows
     * that field's hint as a toast and returns false. For example, with a name set and an empty
     * address it shows the address hint and never checks the postal code. The second address line,
     * phones and website are optional.
     */
    private fun controllaDati():Boolean{

        if ((requireView().findViewById<EditText>(R.id.edit_text_nome_scuola).text.isEmpty())) {
               Toast.makeText(
                context,
                requireView().findViewById<EditText>(R.id.edit_text_nome_scuola).hint,
                Toast.LENGTH_SHORT
            ).show()
            return false}

        if ((requireView().findViewById<EditText>(R.id.edit_text_indirizzo_scuola).text.isEmpty())) {
            Toast.makeText(
                context,
                requireView().findViewById<EditText>(R.id.edit_text_indirizzo_scuola).hint,
                Toast.LENGTH_SHORT
            ).show()
            return false}


        if ((requireView().findViewById<EditText>(R.id.edit_text_cap_scuola).text.isEmpty())) {
            Toast.makeText(
                context,
                requireView().findViewById<EditText>(R.id.edit_text_cap_scuola).hint,
                Toast.LENGTH_SHORT
            ).show()
            return false}


        if ((requireView().findViewById<EditText>(R.id.edit_text_email_scuola).text.isEmpty())) {
            Toast.makeText(
                context,
                requireView().findViewById<EditText>(R.id.edit_text_email_scuola).hint,
                Toast.LENGTH_SHORT
            ).show()
           return false}

        // imgPath is non-blank only after a successful image result, so a new school cannot be
        // saved without a logo. A cancelled pick resets it to empty even after an earlier choice.
        if (imgPath==null || imgPath?.isBlank()==true){
            //toast
            Toast.makeText(
                context,
                context.getString(R.string.set_school_avatar),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        return true

    }


    /**
     * Creates the school with a single multipart request to SETSCUOLA that carries every field
     * plus the logo. It does nothing when controllaDati fails.
     */
    private fun salvaScuola(){

        if (controllaDati()) {

            val btnAggiungiScuola = requireView().findViewById<Button>(R.id.button_aggiungi_scuola)
            val progress = requireView().findViewById<LinearLayout>(R.id.layout_please_wait)
            val msgProgress = requireView().findViewById<TextView>(R.id.text_view_operazione_in_corso)

            val pulsanti = DisabilitaPulsanti(btnAggiungiScuola, progress, msgProgress)

            pulsanti.disabilita()
            val msgAttendere = context.getString(R.string.please_wait)

            pulsanti.progress(true, msgAttendere)


            // Also disables the main button directly, so it cannot be pressed again while this
            // request is pending.
            requireView().findViewById<Button>(R.id.button_aggiungi_scuola).isClickable = false
            requireView().findViewById<Button>(R.id.button_aggiungi_scuola).isEnabled = false

            val urllink = QueryUrl(TipoUrl.SETSCUOLA)

            val client = OkHttpClient()
            val requestBody: MultipartBody.Builder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)

                .addFormDataPart("uid", AppPreferences.uid)
                .addFormDataPart("token", AppPreferences.token)
                .addFormDataPart("nome_scuola",requireView().findViewById<EditText>(R.id.edit_text_nome_scuola).text.toString() )
                .addFormDataPart("indirizzo1",requireView().findViewById<EditText>(R.id.edit_text_indirizzo_scuola).text.toString() )
                .addFormDataPart("cap1",requireView().findViewById<EditText>(R.id.edit_text_cap_scuola).text.toString() )
                .addFormDataPart("indirizzo2",requireView().findViewById<EditText>(R.id.edit_text_indirizzo2_scuola).text.toString() )

                .addFormDataPart("flag_federazione",flagFederazione.toString() )

                .addFormDataPart("tel1", requireView().findViewById<EditText>(R.id.edit_text_scuola_telefono).text.toString())
                .addFormDataPart("tel2", requireView().findViewById<EditText>(R.id.edit_text_numero_wapp).text.toString())
                .addFormDataPart("email", requireView().findViewById<EditText>(R.id.edit_text_email_scuola).text.toString())
                .addFormDataPart("website", requireView().findViewById<EditText>(R.id.edit_text_website_scuola).text.toString())

                .addFormDataPart("flag_bacheca_aperta",flagBachecaAperta.toString() )
                .addFormDataPart("flag_accetta_membri",flagAccettaMembri.toString() )
                .addFormDataPart("flag_adaptive",flagAdaptive.toString() )

                .addFormDataPart("flag_owner_scuola","true" )

                .addFormDataPart("tipologia", "$tipoScuolaSurf, $tipoScuolaWindSurf, $tipoScuolaKiteSurf" )

                .addFormDataPart("attivita","$attivitaScuolaSUP, $attivitaScuolaYoga, $attivitaScuolaSUPYoga, $attivitaScuolaSurfSkate, $attivitaScuolaSurfTraining")

                .addFormDataPart("frase_presentazione",requireView().findViewById<EditText>(R.id.edit_text_frase_presentazione_scuola).text.toString() )


            // Without a camera file the bytes come from stream, which is filled only in Picasso's
            // onSuccess after a gallery pick.
            if (photoFile == null) {
                requestBody.addFormDataPart("file", FILENAME + "00_01.jpg",
                    RequestBody.create("multipart/form-data".toMediaTypeOrNull(), stream.toByteArray()))
            } else {
                try {
                    // Same in-place recompression to JPEG quality 50 as in modificaLogo, with
                    // errors only printed.
                    val bitmap: Bitmap = BitmapFactory.decodeFile(photoFile!!.path)
                    bitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        50,
                        FileOutputStream(photoFile!!)
                    )
                } catch (e: Throwable) {
                    e.printStackTrace()
                }

                requestBody.addFormDataPart("file", photoFile!!.name,
                    RequestBody.create("multipart/form-data".toMediaTypeOrNull(), photoFile!!))
            }


            // salvaScuolaCallback receives this fragment and pulsanti and handles the reply off
            // the calling thread.
            val requestBodyComplete: RequestBody = requestBody.build()

            //Finalizzo la REQUEST
            val request: Request = Request.Builder()
                .url(urllink.urlCompleto)
                .post(requestBodyComplete)
                .build()

            //Invio la request
            client.newCall(request).enqueue(salvaScuolaCallback(this, pulsanti))
        }
    }



    /**
     * Handles both image requests. On RESULT_OK, any request code other than IMAGEPICKCODE is
     * treated as a camera shot and needs the photoFile set by takeImage. Any other result code
     * leaves imgPath empty and passes the result on to super.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult( requestCode: Int, resultCode: Int, data: Intent?) {
        imgPath=""
        if (resultCode == Activity.RESULT_OK) {

            imgPath= "logo_scelto"

            if (requestCode == IMAGEPICKCODE){


                // Users whose flag_coach is "1" get CircleTransform(1, 10F), and others get
                // CircleTransform(0, 10F). The bitmap read back in onSuccess is the transformed
                // one shown in the view.
                val coach = AppPreferences.flag_coach == "1"

                Picasso.get()
                    .load(data?.data)
                    .transform(CircleTransform(if (coach)1 else 0, 10F))
                    .into(requireView().findViewById<ImageView>(R.id.image_view_edit_profilo_avatar), object : com.squareup.picasso.Callback {
                        // Runs once the view holds the image. The drawable is read back as a
                        // BitmapDrawable and recompressed to JPEG quality 50 into stream.
                        override fun onSuccess() {

                            val bit = requireView().findViewById<ImageView>(R.id
                                .image_view_edit_profilo_avatar).drawable as BitmapDrawable

                            val bitmap: Bitmap = bit.bitmap

                            // only the latest chosen image must be uploaded
                            stream.reset()
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream)

                            // Edit mode uploads the logo immediately, while create mode leaves the
                            // bytes in stream for salvaScuola.
                            if (scuola!=null){
                               modificaLogo(stream.toByteArray())
                            }
                        }

                        // Load errors are ignored, so imgPath stays set while stream may hold an
                        // earlier image or nothing.
                        override fun onError(e: Exception) {}
                    })
            }else{
                //nel caso si tratti dello scatto della macchina

                imgPath = "file://" + photoFile!!.absolutePath

                // The camera shot is loaded from its file URI. Because photoFile is non-null here,
                // modificaLogo uploads that file rather than the stream bytes.
                val coach = AppPreferences.flag_coach == "1"

                Picasso.get()
                    .load(imgPath!!)
                    .transform(CircleTransform(if (coach)1 else 0, 10F))
                    .into(requireView().findViewById<ImageView>(R.id.image_view_edit_profilo_avatar), object : com.squareup.picasso.Callback {
                        override fun onSuccess() {

                            val bit = requireView().findViewById<ImageView>(R.id
                                .image_view_edit_profilo_avatar).drawable as BitmapDrawable

                            val bitmap: Bitmap = bit.bitmap

                            // only the latest chosen image must be uploaded
                            stream.reset()
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream)

                            if (scuola!=null){
                              modificaLogo(stream.toByteArray())
                            }
                        }

                        override fun onError(e: Exception) {}
                    })

            }

        }else{
            super.onActivityResult(requestCode, resultCode, data)}

    }

    /**
     * Replaces the main container with fragment_dettaglio_scuola for the given query, after
     * setting MainActivity.presetScuola to "scuola". The change goes on the back stack, so Back
     * undoes the replacement.
     */
    fun getScuola(scuolaQuery: String){

        val newFragment: Fragment = fragment_dettaglio_scuola(scuolaQuery) // Creo l'istanza del fragment da mostrare
        val transaction: FragmentTransaction = context.supportFragmentManager.beginTransaction() //apro la transizione tra i fragment
        MainActivity.presetScuola = "scuola"
        // The first pair animates the forward change, and the second pair animates the pop when
        // Back is pressed.
        transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)



        transaction.replace(R.id.frame_layout_main, newFragment)
            .addToBackStack(null)
            .commit()


    }

    /**
     * Opens the gallery; the picked logo comes back with IMAGEPICKCODE.
     */
    internal fun pickImage() {
        // Clearing photoFile makes both upload paths use the stream bytes instead of an earlier
        // camera file.
        photoFile = null
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "image/*"
        startActivityForResult(intent, IMAGEPICKCODE)
    }

    /**
     * Opens the camera, which writes the shot into a new logo_ file of photoFile.
     */
    internal fun takeImage() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The authority string must match a FileProvider declared for the app, or getUriForFile
        // throws IllegalArgumentException.
        photoFile = getPhotoFile(FILENAME)
        val fileProvider = FileProvider.getUriForFile(context,
            "it.dalneren.lineapp.Fragments.fileprovider", photoFile!!)
        // With EXTRA_OUTPUT the camera writes the full image to photoFile, and onActivityResult
        // reads that file rather than the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileProvider)
        startActivityForResult(intent, IMAGETAKECODE)
    }

    /**
     * Gives this dialog the DialogTheme style.
     */
    override fun getTheme(): Int {
        return R.style.DialogTheme
    }}
