/*
 * Shows a dialog for editing the user profile. It fills its fields from the given Utente, offers
 * four mutually exclusive surf-level switches, a country spinner filled by a network call, and an
 * avatar change from the gallery or the camera. The listeners keep livelloSurf, isoNazione and
 * nazione up to date. onCreateView seeds them from utente, and modificaUtente (save) and
 * updateDatiUtente read them back. A new avatar is uploaded separately as multipart once Picasso
 * has drawn it, and photoFile decides whether the upload sends bytes or a file. Each network reply
 * goes to a callback object built with this fragment, and closing hands utente back through
 * callBack.
 */
package it.dalneren.lineapp.Fragments

import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Interfacce.CallBackListenerEditProfiloUtente
import it.dalneren.lineapp.Model.Paese
import it.dalneren.lineapp.Model.Utente
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.CircleTransform
import it.dalneren.lineapp.UtilityClass.ImageCache
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URISyntaxException

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * utente is changed in place by updateDatiUtente, and the close button passes that same object to
 * callBack.onProfiloReceived.
 */
class Fragment_edit_profilo(var utente: Utente,var callBack: CallBackListenerEditProfiloUtente):DialogFragment(),
    AdapterView.OnItemSelectedListener {
    /**
     * Set in onAttach, so it is only usable from onAttach onwards. The cast throws
     * ClassCastException if the host activity is not an AppCompatActivity.
     */
    lateinit var context:AppCompatActivity
    /**
     * Holds the chosen level as the text "1" to "4". It is sent as livello_surf and copied into
     * utente by updateDatiUtente.
     */
    var livelloSurf:String=""
    /**
     * The ISO code is what modificaUtente sends as nazione, while nazione holds the display name;
     * onNothingSelected clears both to empty.
     */
    var isoNazione:String=""
    var nazione:String=""
    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context=context as AppCompatActivity
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view=inflater.inflate(R.layout.fragment_edit_profilo,container,false)
        // Closing does not save anything; it returns utente with whatever updateDatiUtente has
        // already written into it.
        view.findViewById<ImageButton>(R.id.image_view_fragment_edit_profilo_chiudi).setOnClickListener{
            this.callBack.onProfiloReceived(utente)
            this.dismiss()
        }
        // The four switches act as a radio group. Checking one records its level and unchecks the
        // other three. Those unchecks re-enter the listeners with isChecked false, which do
        // nothing, so there is no loop. Turning a switch off by hand leaves livelloSurf at its
        // last value.
        view.findViewById<Switch>(R.id.switch_edit_profilo_lv1).setOnCheckedChangeListener{ _, isChecked ->
            if (isChecked) {
                livelloSurf="1"
               view.findViewById<Switch>(R.id.switch_edit_profilo_lv2).setChecked(false)
                view.findViewById<Switch>(R.id.switch_edit_profilo_lv3).setChecked(false)
                view.findViewById<Switch>(R.id.switch_edit_profilo_lv4).setChecked(false)
            }
        }
        view.findViewById<Switch>(R.id.switch_edit_profilo_lv2).setOnCheckedChangeListener{ _, isChecked ->
            if (isChecked) {
                livelloSurf="2"
                view.findViewById<Switch>(R.id.switch_edit_profilo_lv1).setChecked(false)
                view.findViewById<Switch>(R.id.switch_edit_profilo_lv3).setChecked(false)
                view.findViewById<Switch>(R.id.switch_edit_profilo_lv4).setChecked(false)
            }
        }
        view.findViewById<Switch>(R.id.switch_edit_profilo_lv3).setOnCheckedChangeListener{ _, isChecked ->
            if (isChecked) {
                livelloSurf="3"
                view.findViewById<Switch>(R.id.switch_edit_profilo_lv2).setChecked(false)
                view.findViewById<Switch>(R.id.switch_edit_profilo_lv1).setChecked(false)
                view.findViewById<Switch>(R.id.switch_edit_profilo_lv4).setChecked(false)
            }
        }
        view.findViewById<Switch>(R.id.switch_edit_profilo_lv4).setOnCheckedChangeListener{ _, isChecked ->
            if (isChecked) {
                livelloSurf="4"
                view.findViewById<Switch>(R.id.switch_edit_profilo_lv2).setChecked(false)
                view.findViewById<Switch>(R.id.switch_edit_profilo_lv3).setChecked(false)
                view.findViewById<Switch>(R.id.switch_edit_profilo_lv1).setChecked(false)
            }
        }
        // The avatar is drawn only when an image URL exists. The ring style passed to
        // CircleTransform depends on the stored AppPreferences.flag_coach, not on
        // utente.flag_coach.
        if (!this.utente.immagine.isNullOrBlank()){

            var isCoach=0
            if (AppPreferences.flag_coach=="1"){
                isCoach=1
            }

            Picasso.get().load(this.utente.immagine).transform(CircleTransform(isCoach,10f)).into(view.findViewById<ImageView>(R.id.image_view_edit_profilo_avatar))
        }

        // A user who is already a coach cannot toggle the instructor switch; everyone else gets it
        // enabled. The click handler is attached in both cases.
        if (this.utente.flag_coach == "1"){
            view.findViewById<Switch>(R.id.switch_surf_instructor).setClickable(false)
            view.findViewById<Switch>(R.id.switch_surf_instructor).setEnabled(false)

        }else {
            view.findViewById<Switch>(R.id.switch_surf_instructor).setClickable(true)
            view.findViewById<Switch>(R.id.switch_surf_instructor).setEnabled(true)
        }
        view.findViewById<Switch>(R.id.switch_surf_instructor).setOnClickListener(SurfInstructorClickListener(this,view))
        // The prompt text uses the context field, so onAttach must already have run; onCreateView
        // always runs after it.
        view.findViewById<Spinner>(R.id.spinner_edit_paese).prompt=this@Fragment_edit_profilo.context.getString(R.string.choose_country)
        view.findViewById<Spinner>(R.id.spinner_edit_paese).onItemSelectedListener=this
        view.findViewById<EditText>(R.id.edit_text_edit_profilo_nome).setText(utente.nome)
        view.findViewById<EditText>(R.id.edit_text_edit_profilo_cognome).setText(utente.cognome)
        view.findViewById<EditText>(R.id.edit_text_edit_profilo_email).setText(utente.email)
        view.findViewById<TextView>(R.id.text_view_edit_profilo_nome_cognome).setText(utente.nome+" "+utente.cognome)
        // Shows one more than the stored level, e.g. livello_surf "2" gives "Surf Lv 3". toInt
        // throws NumberFormatException when the value is blank or not numeric.
        view.findViewById<TextView>(R.id.text_view_edit_profilo_livello).setText("Surf Lv "+(utente.livello_surf.toInt()+1).toString())
        nazione=utente.nazione
        isoNazione=utente.iso_nazione
        // The fields are seeded before the switch is checked, so the listener writes back the same
        // value. A level outside "1" to "4" leaves every switch off but is still kept in
        // livelloSurf.
        livelloSurf=utente.livello_surf
        when(utente.livello_surf){
            "1"  ->  view.findViewById<Switch>(R.id.switch_edit_profilo_lv1).setChecked(true)
            "2"  ->  view.findViewById<Switch>(R.id.switch_edit_profilo_lv2).setChecked(true)
            "3"  ->  view.findViewById<Switch>(R.id.switch_edit_profilo_lv3).setChecked(true)
            "4"  ->  view.findViewById<Switch>(R.id.switch_edit_profilo_lv4).setChecked(true)
        }
        // Reflects the stored coach flag, not the flag of the utente being edited.
        if(AppPreferences.flag_coach=="1"){ view.findViewById<Switch>(R.id.switch_surf_instructor).setChecked(true) }
        view.findViewById<EditText>(R.id.edit_text_edit_profilo_presentazione).setText(utente.frase_presentazione)

        view.findViewById<Button>(R.id.button_edit_profilo_salva).setOnClickListener { this@Fragment_edit_profilo.modificaUtente() }

        // Deletion and avatar selection are handled by listener objects that receive this
        // fragment, and the avatar one also gets the root view.
        view.findViewById<Button>(R.id.button_edit_profilo_delete).setOnClickListener(DeleteClickListener(this))

        view.findViewById<ImageButton>(R.id.image_view_profilo_dettaglio_avatar).setOnClickListener(AvatarClickListener(this,view))
        // Only non-coaches with flag "0" lose the certificate entry; any other value keeps it
        // visible.
        if (AppPreferences.flag_coach=="0"){

            view.findViewById<RelativeLayout>(R.id.layout_add_brevetto).visibility=View.GONE
        }
        // Opens the certificate dialog for the logged-in uid on the activity's fragment manager,
        // with the tag "signature".
        view.findViewById<RelativeLayout>(R.id.layout_add_brevetto).setOnClickListener{Fragment_brevetti(AppPreferences.uid,true).show(context.supportFragmentManager,"signature")}
        // The countries arrive asynchronously; RecuperaPaesiCallback receives this fragment, the
        // context and the root view to work with the spinner.
        this@Fragment_edit_profilo.recuperaPaesi(view,context)

        return view
    }
    /**
     * When non-null, it sends a non-gallery result down the camera branch and makes
     * setImmagineProfilo upload this file instead of the byte array.
     */
    var photoFile:File?=null
    /**
     * createTempFile inserts a generated suffix, e.g. "avatar_" plus digits plus ".jpg", and
     * throws IOException if the file cannot be created. If getExternalFilesDir returns null, the
     * system temp directory is used instead.
     */
    fun getPhotoFile(fileName: String): File {
        val storageDirectory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(fileName, ".jpg", storageDirectory)

    }
    /**
     * Used as the temp-file prefix and in the uploaded gallery file name "avatar_00_01.jpg".
     */
    val FILENAME="avatar_"
    /**
     * Request codes for the gallery pick and the camera capture. Any other code with RESULT_OK
     * takes the camera branch.
     */
    val IMAGEPICKCODE:Int=1000
    val IMAGETAKECODE:Int=1002
    override fun getTheme()=R.style.DialogTheme
    @SuppressLint("Recycle")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode==RESULT_OK){
            // Flagged on every successful result, before the image has been decoded or uploaded.
            Fragment_profilo_dettaglio.avatarCambiato=true
            if (requestCode==IMAGEPICKCODE){
                // data!! and selectedFile!! throw NullPointerException when the picker returns no
                // URI or it cannot be opened. The picked content is copied to cacheDir/avatar.jpg,
                // while Picasso still loads the original URI.
                val selectedFile = context.contentResolver.openFileDescriptor(data?.data!!, "r", null)
                val fileDescriptor: FileDescriptor = selectedFile!!.fileDescriptor
                val inputStream = FileInputStream(fileDescriptor)
                val file = File(context.cacheDir, "avatar.jpg")
                val outputStream = FileOutputStream(file)
                inputStream.copyTo(outputStream)
                var isCoach=0
                if (AppPreferences.flag_coach=="1"){
                    isCoach=1
                }
                
                Picasso.get().load(data.data).transform(CircleTransform(isCoach,10f)).into(requireView().findViewById(R.id.image_view_edit_profilo_avatar) as ImageView,  object:com.squareup.picasso.Callback {
                    override fun onSuccess() {

                        // Reads the bitmap Picasso placed in the view after the transform. The
                        // uploaded image is therefore the transformed version, JPEG-compressed at
                        // quality 50.
                        val bitmap = (( requireView().findViewById(R.id.image_view_edit_profilo_avatar) as ImageView).drawable as BitmapDrawable).bitmap
                        val baos = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos)
                        ImageCache.getInstance()
                            .saveBitmapToCahche("avatar_utente", bitmap)

                        val byteArray = baos.toByteArray()
                        this@Fragment_edit_profilo.setImmagineProfilo(byteArray)
                    }
                    override fun onError(e: Exception?) {

                    }


                })
            }else{
                // The camera branch needs photoFile to be set before the capture; otherwise
                // photoFile!! throws.
                var isCoach=0
                if (AppPreferences.flag_coach=="1"){
                    isCoach=1
                }
                // With photoFile set, setImmagineProfilo does not read the byte array built below:
                // it recompresses and uploads photoFile itself.
                Picasso.get().load("file://${photoFile!!.absolutePath}").transform(CircleTransform(isCoach,10f)).into(requireView().findViewById(R.id.image_view_edit_profilo_avatar) as ImageView,  object:com.squareup.picasso.Callback {
                    override fun onSuccess() {

                        val bitmap = (( requireView().findViewById(R.id.image_view_edit_profilo_avatar) as ImageView).drawable as BitmapDrawable).bitmap
                        val baos = ByteArrayOutputStream()
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos)
                        val byteArray = baos.toByteArray()
                        this@Fragment_edit_profilo.setImmagineProfilo(byteArray)
                        ImageCache.getInstance()
                            .saveBitmapToCahche("avatar_utente", bitmap)
                    }
                    override fun onError(e: Exception?) {

                    }


                })
            }
        }else{
            // Only cancelled or failed results reach the superclass; every RESULT_OK is consumed
            // here.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }


    /**
     * Shows the progress bar, then posts a multipart form with uid, token and parametro "immagine"
     * to the SETUTENTEIMMAGINE URL. AvatarUploadCallback handles the reply.
     */
    private fun setImmagineProfilo(stream:ByteArray?){
        requireView().findViewById<ProgressBar>(R.id.progress_bar_update_profilo).visibility=View.VISIBLE
        val query= QueryUrl(TipoUrl.SETUTENTEIMMAGINE)
        val client= OkHttpClient()
            val requestBody= MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("uid",AppPreferences.uid)
                .addFormDataPart("token",AppPreferences.token)
        try {
            if (photoFile==null){

                requestBody.addFormDataPart("parametro","immagine")
                        .addFormDataPart("file", "${FILENAME}00_01.jpg", stream!!.toRequestBody("multipart/form-data".toMediaTypeOrNull(),0, stream.size))
            }else{
                // Recompress the captured photo in place before uploading it
                try {
                    // Recompresses the photo to JPEG quality 50 over itself. Any failure,
                    // including an undecodable file that makes decodeFile return null, is printed
                    // and the upload still goes ahead.
                    val bitMapImmagine=BitmapFactory.decodeFile(photoFile!!.path)
                    val out=FileOutputStream(photoFile)
                    bitMapImmagine.compress(Bitmap.CompressFormat.JPEG,50,out)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }

                requestBody.addFormDataPart("parametro","immagine")
                    .addFormDataPart("file",photoFile!!.name,photoFile!!.asRequestBody("multipart/form-data".toMediaTypeOrNull()))
            }
            // This path is recorded whatever the upload outcome; AvatarUploadCallback writes the
            // file once the upload succeeds. Only URISyntaxException is caught here, and the
            // request below is sent either way.
            AppPreferences.avatar = "file://${context.cacheDir}/avatar_utente.jpeg"
        } catch (e: URISyntaxException) {
            e.printStackTrace()
        }
        val req:Request=Request.Builder().url(query.urlCompleto).post(requestBody.build()).build()
        // enqueue runs the call on OkHttp's background threads, so the callback must switch to the
        // main thread before touching views.
        client.newCall(req).enqueue(AvatarUploadCallback(this))

    }
    /**
     * Hides the soft keyboard attached to the given view's window; flag 0 requests no special hide
     * behaviour.
     */
    fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Shows the progress bar and posts the edited fields to the MODUTENTE URL. Name, surname and
     * presentation are read from the views at click time; level and country come from the fields.
     * ModificaUtenteCallback handles the reply.
     */
    private fun modificaUtente(){
        requireView().findViewById<ProgressBar>(R.id.progress_bar_update_profilo).visibility=View.VISIBLE
        val query=QueryUrl(TipoUrl.MODUTENTE)
        query.addParam("uid", AppPreferences.uid)
        query.addParam("token",AppPreferences.token)
        query.addParam("nome",requireView().findViewById<EditText>(R.id.edit_text_edit_profilo_nome).text.toString())
        query.addParam("cognome",requireView().findViewById<EditText>(R.id.edit_text_edit_profilo_cognome).text.toString())
        query.addParam("frase_presentazione",requireView().findViewById<EditText>(R.id.edit_text_edit_profilo_presentazione).text.toString())
        query.addParam("livello_surf",livelloSurf)
        query.addParam("nazione",isoNazione)
        val client= OkHttpClient()
        val reqBody= query.body.toRequestBody()
        val req:Request=Request.Builder().method("POST",reqBody).url(query.urlCompleto).build()
        client.newCall(req).enqueue(ModificaUtenteCallback(this))
    }

    /**
     * Copies the form values and the chosen level and country into utente, so the object returned
     * on close matches what was saved.
     */
    fun updateDatiUtente(){
        utente.nome=requireView().findViewById<EditText>(R.id.edit_text_edit_profilo_nome).text.toString()
        utente.cognome=requireView().findViewById<EditText>(R.id.edit_text_edit_profilo_cognome).text.toString()
        utente.frase_presentazione=requireView().findViewById<EditText>(R.id.edit_text_edit_profilo_presentazione).text.toString()
        utente.livello_surf=livelloSurf
        utente.nazione=nazione
        utente.iso_nazione=isoNazione
    }

    /**
     * Posts an empty body to the GETCOUNTRIES URL; the callback receives the view and context it
     * needs to fill the spinner.
     */
    private fun recuperaPaesi(view:View,context:Context){
        val query=QueryUrl(TipoUrl.GETCOUNTRIES)
        val client=OkHttpClient()
        val reqBody= "".toRequestBody()
        val req:Request= Request.Builder().method("POST",reqBody).url(query.urlCompleto).build()
        client.newCall(req).enqueue(RecuperaPaesiCallback(this,context,view))
    }

    /**
     * Clears the country choice, so an empty nazione is sent on save, and hides the spinner.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
        isoNazione=""
        nazione=""
        requireView().findViewById<Spinner>(R.id.spinner_edit_paese).visibility=View.INVISIBLE
    }
    /**
     * Position 0 is skipped, which also ignores the selection a spinner reports when first
     * populated. For example, picking position 3 stores that Paese's iso_code_2 and name, shows
     * the name in the text field and hides the spinner.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (position>0){
            val paese=parent?.getItemAtPosition(position) as Paese
            isoNazione=paese.iso_code_2
            nazione=paese.name
            (requireView().findViewById(R.id.edit_text_edit_nazione) as TextView).text=nazione
            requireView().findViewById<Spinner>(R.id.spinner_edit_paese).visibility=View.INVISIBLE

        }
    }

}
