/*
 * Shows a dialog where the user rates the current conditions at a spot or school, can attach one
 * photo or video, and posts the report to the server as a multipart form. Groups of switches and
 * five smile icons act as single-choice selectors that write coded strings into the fragment's
 * fields. The camera and library buttons set tipoAzione and open a bottom sheet that sets tipoFile
 * and launches a capture or gallery activity; onActivityResult turns the result into fileUpload.
 * The send button checks that wave height, crowding and surfability are set, then calls upload,
 * which builds the form, re-encodes any video on a worker thread and enqueues the request. On
 * success the caller's callback is invoked and the dialog closes; on failure the send button is
 * enabled again.
 */
package it.dalneren.lineapp.Fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment

import com.arthenica.mobileffmpeg.FFmpeg
import com.google.android.material.bottomsheet.BottomSheetDialog

import it.dalneren.lineapp.Interfacce.CallBackListenerAddSegnalazione
import it.dalneren.lineapp.MainActivity
import it.dalneren.lineapp.Model.Segnalazione
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.DisabilitaPulsanti
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URISyntaxException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * id_spot is sent as the spot id and id_scuola is used only when id_spot is null.
 * segnalazioneCorrente is handed back unchanged through callBack after a successful upload.
 */
class Fragment_aggiungi_segnalazione(var id_spot: String?,var id_scuola: String?,var segnalazioneCorrente: Segnalazione?,var callBack: CallBackListenerAddSegnalazione) : DialogFragment() {

    /**
     * Assigned in onAttach, so reading it before the fragment is attached throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: AppCompatActivity
    /**
     * The single pending attachment. Null means the report is sent without media. Each accepted
     * media result replaces it, the delete button on the thumbnail clears it, and upload reads it
     * on its worker thread.
     */
    var fileUpload: FileUpload? = null
    /**
     * Temporary file the camera writes into. onActivityResult decodes it for IMAGETAKECODE because
     * the full photo arrives there, not in the result Intent.
     */
    var photoFile: File? = null
    /**
     * Each of these five fields holds the code of the chosen option in its group, as a digit
     * string starting at "1", or "" when nothing is chosen. upload sends them as they are, and the
     * send button requires only altezzaOnda, affollamento and surfabilita.
     */
    var altezzaOnda = ""
    var affollamento = ""
    var surfabilita = ""
    var intesitaVento = ""
    var tipoVento = ""
    /**
     * Written by the bottom sheet before a launch and read back in onActivityResult for a taken
     * photo.
     */
    var tipoFile = TipoFile.IMMAGINE
    /**
     * Set by the camera or library button just before mostraDialog, which uses it to choose
     * between takeImage and pickImage.
     */
    var tipoAzione = TipoAzione.PICK
    /**
     * The four request codes differ so that onActivityResult can tell which launch produced a
     * result.
     */
    private val IMAGEPICKCODE = 1000
    private val IMAGETAKECODE = 1002
    private val VIDEOPICKCODE = 1004
    private val VIDEOTAKECODE = 1006
    /**
     * Prefix passed to File.createTempFile, which needs a prefix of at least three characters;
     * "media_" meets that.
     */
    val FILENAME = "media_"

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast requires the host to be an AppCompatActivity; any other host throws
        // ClassCastException here.
        this.context = context as AppCompatActivity
    }

    /**
     * Inflates the form and wires every control. Selections are kept in the fragment's fields as
     * they change rather than read back from the views when the report is sent.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view: View = inflater.inflate(R.layout.fragment_aggiungi_segnalazione, container, false)

        view.findViewById<ImageButton>(R.id.button_chiudi_add_segnalazione).setOnClickListener{
            dismiss()
        }

        // Each wave-height switch clears the other three before storing its own code. Order
        // matters: if busto is on and the user turns on ginocchio, switching busto off fires
        // busto's listener, which sets altezzaOnda to "". Only then is "1" assigned. If the
        // assignment came first, it would be wiped. Turning the active switch off leaves the field
        // empty.
        view.findViewById<Switch>(R.id.switch_altezza_onda_ginocchio).setOnCheckedChangeListener { buttonView, isChecked ->
            hideKeyboard(view)
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_altezza_onda_busto).isChecked = false
                view.findViewById<Switch>(R.id.switch_altezza_onda_sopratesta).isChecked = false
                view.findViewById<Switch>(R.id.switch_altezza_onda_testa).isChecked = false
                this.altezzaOnda = "1"
            } else {
                this.altezzaOnda = ""
            }
        }
        view.findViewById<Switch>(R.id.switch_altezza_onda_busto).setOnCheckedChangeListener { buttonView, isChecked ->
            hideKeyboard(view)
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_altezza_onda_ginocchio).isChecked = false
                view.findViewById<Switch>(R.id.switch_altezza_onda_sopratesta).isChecked = false
                view.findViewById<Switch>(R.id.switch_altezza_onda_testa).isChecked = false
                this.altezzaOnda = "2"
            } else {
                this.altezzaOnda = ""
            }
        }
        view.findViewById<Switch>(R.id.switch_altezza_onda_testa).setOnCheckedChangeListener { buttonView, isChecked ->
            hideKeyboard(view)
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_altezza_onda_busto).isChecked = false
                view.findViewById<Switch>(R.id.switch_altezza_onda_sopratesta).isChecked = false
                view.findViewById<Switch>(R.id.switch_altezza_onda_ginocchio).isChecked = false
                this.altezzaOnda = "3"
            } else {
                this.altezzaOnda = ""
            }
        }
        view.findViewById<Switch>(R.id.switch_altezza_onda_sopratesta).setOnCheckedChangeListener { buttonView, isChecked ->
            hideKeyboard(view)
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_altezza_onda_busto).isChecked = false
                view.findViewById<Switch>(R.id.switch_altezza_onda_ginocchio).isChecked = false
                view.findViewById<Switch>(R.id.switch_altezza_onda_testa).isChecked = false
                this.altezzaOnda = "4"
            } else {
                this.altezzaOnda = ""
            }
        }
        // Crowding uses the same pattern with three switches coded "1" to "3". Clearing the other
        // switches comes before the assignment for the same reason as in the wave-height group.
        view.findViewById<Switch>(R.id.switch_affollamento_poco).setOnCheckedChangeListener { buttonView, isChecked ->
            hideKeyboard(view)
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_affollamento_medio).isChecked = false
                view.findViewById<Switch>(R.id.switch_affollamento_alto).isChecked = false
                this.affollamento = "1"
            } else {
                this.affollamento = ""
            }
        }
        view.findViewById<Switch>(R.id.switch_affollamento_medio).setOnCheckedChangeListener { buttonView, isChecked ->
            hideKeyboard(view)
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_affollamento_poco).isChecked = false
                view.findViewById<Switch>(R.id.switch_affollamento_alto).isChecked = false
                this.affollamento = "2"
            } else {
                this.affollamento = ""
            }
        }
        view.findViewById<Switch>(R.id.switch_affollamento_alto).setOnCheckedChangeListener { buttonView, isChecked ->
            hideKeyboard(view)
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_affollamento_medio).isChecked = false
                view.findViewById<Switch>(R.id.switch_affollamento_poco).isChecked = false
                this.affollamento = "3"
            } else {
                this.affollamento = ""
            }
        }
        // The five smile icons form a toggle group without switches. Tapping the selected icon
        // turns it off and empties surfabilita. Tapping another icon sets all icons to off except
        // the tapped one and stores its number. For example, with surfabilita "3", tapping smile_3
        // gives "", while tapping smile_5 gives "5" with only icon 5 on.
        view.findViewById<ImageView>(R.id.smile_1).setOnClickListener {
            hideKeyboard(view)
            if (this.surfabilita == "1"){
                view.findViewById<ImageView>(R.id.smile_1).setImageResource(R.drawable.smile1_icon_off)
                 this.surfabilita = ""
            }else{
                view.findViewById<ImageView>(R.id.smile_1).setImageResource(R.drawable.smile1_icon_on)
                view.findViewById<ImageView>(R.id.smile_2).setImageResource(R.drawable.smile2_icon_off)
                view.findViewById<ImageView>(R.id.smile_3).setImageResource(R.drawable.smile3_icon_off)
                view.findViewById<ImageView>(R.id.smile_4).setImageResource(R.drawable.smile4_icon_off)
                view.findViewById<ImageView>(R.id.smile_5).setImageResource(R.drawable.smile5_icon_off)
                this.surfabilita = "1"
            }
        }
        view.findViewById<ImageView>(R.id.smile_2).setOnClickListener {
            hideKeyboard(view)
            if (this.surfabilita == "2"){
                view.findViewById<ImageView>(R.id.smile_2).setImageResource(R.drawable.smile2_icon_off)
                this.surfabilita = ""
            }else {
                view.findViewById<ImageView>(R.id.smile_1).setImageResource(R.drawable.smile1_icon_off)
                view.findViewById<ImageView>(R.id.smile_2).setImageResource(R.drawable.smile2_icon_on)
                view.findViewById<ImageView>(R.id.smile_3).setImageResource(R.drawable.smile3_icon_off)
                view.findViewById<ImageView>(R.id.smile_4).setImageResource(R.drawable.smile4_icon_off)
                view.findViewById<ImageView>(R.id.smile_5).setImageResource(R.drawable.smile5_icon_off)
                this.surfabilita = "2"
            }
        }
        view.findViewById<ImageView>(R.id.smile_3).setOnClickListener {
            hideKeyboard(view)
            if (this.surfabilita == "3"){
                view.findViewById<ImageView>(R.id.smile_3).setImageResource(R.drawable.smile3_icon_off)
                this.surfabilita = ""
            }else {
                view.findViewById<ImageView>(R.id.smile_1).setImageResource(R.drawable.smile1_icon_off)
                view.findViewById<ImageView>(R.id.smile_2).setImageResource(R.drawable.smile2_icon_off)
                view.findViewById<ImageView>(R.id.smile_3).setImageResource(R.drawable.smile3_icon_on)
                view.findViewById<ImageView>(R.id.smile_4).setImageResource(R.drawable.smile4_icon_off)
                view.findViewById<ImageView>(R.id.smile_5).setImageResource(R.drawable.smile5_icon_off)
                this.surfabilita = "3"
            }
        }
        view.findViewById<ImageView>(R.id.smile_4).setOnClickListener {
            hideKeyboard(view)
            if (this.surfabilita == "4"){
                view.findViewById<ImageView>(R.id.smile_4).setImageResource(R.drawable.smile4_icon_off)
                this.surfabilita = ""
            }else {
                view.findViewById<ImageView>(R.id.smile_1).setImageResource(R.drawable.smile1_icon_off)
                view.findViewById<ImageView>(R.id.smile_2).setImageResource(R.drawable.smile2_icon_off)
                view.findViewById<ImageView>(R.id.smile_3).setImageResource(R.drawable.smile3_icon_off)
                view.findViewById<ImageView>(R.id.smile_4).setImageResource(R.drawable.smile4_icon_on)
                view.findViewById<ImageView>(R.id.smile_5).setImageResource(R.drawable.smile5_icon_off)
                this.surfabilita = "4"
            }
        }
        view.findViewById<ImageView>(R.id.smile_5).setOnClickListener {
            hideKeyboard(view)
            if (this.surfabilita == "5"){
                view.findViewById<ImageView>(R.id.smile_5).setImageResource(R.drawable.smile5_icon_off)
                this.surfabilita = ""
            }else {
                view.findViewById<ImageView>(R.id.smile_1).setImageResource(R.drawable.smile1_icon_off)
                view.findViewById<ImageView>(R.id.smile_2).setImageResource(R.drawable.smile2_icon_off)
                view.findViewById<ImageView>(R.id.smile_3).setImageResource(R.drawable.smile3_icon_off)
                view.findViewById<ImageView>(R.id.smile_4).setImageResource(R.drawable.smile4_icon_off)
                view.findViewById<ImageView>(R.id.smile_5).setImageResource(R.drawable.smile5_icon_on)
                this.surfabilita = "5"
            }
        }
        // Wind strength, coded "1" to "3" with the same clear-then-assign order. The send button
        // does not require it, so it may be sent empty.
        view.findViewById<Switch>(R.id.switch_vento_quasi_assente).setOnCheckedChangeListener { buttonView, isChecked ->
            hideKeyboard(view)
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_vento_moderato).isChecked = false
                view.findViewById<Switch>(R.id.switch_vento_forte).isChecked = false
                this.intesitaVento = "1"
            } else {
                this.intesitaVento = ""
            }
        }
        view.findViewById<Switch>(R.id.switch_vento_moderato).setOnCheckedChangeListener { buttonView, isChecked ->
            hideKeyboard(view)
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_vento_quasi_assente).isChecked = false
                view.findViewById<Switch>(R.id.switch_vento_forte).isChecked = false
                this.intesitaVento = "2"
            } else {
                this.intesitaVento = ""
            }
        }
        view.findViewById<Switch>(R.id.switch_vento_forte).setOnCheckedChangeListener { buttonView, isChecked ->
            hideKeyboard(view)
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_vento_moderato).isChecked = false
                view.findViewById<Switch>(R.id.switch_vento_quasi_assente).isChecked = false
                this.intesitaVento = "3"
            } else {
                this.intesitaVento = ""
            }
        }
        // Wind direction, coded "1" onshore, "2" offshore and "3" side. Like wind strength, it is
        // optional when sending.
        view.findViewById<Switch>(R.id.switch_vento_onshore).setOnCheckedChangeListener { buttonView, isChecked ->
            hideKeyboard(view)
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_vento_offshore).isChecked = false
                view.findViewById<Switch>(R.id.switch_vento_side).isChecked = false
                this.tipoVento = "1"
            } else {
                this.tipoVento = ""
            }
        }
        view.findViewById<Switch>(R.id.switch_vento_offshore).setOnCheckedChangeListener { buttonView, isChecked ->
            hideKeyboard(view)
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_vento_onshore).isChecked = false
                view.findViewById<Switch>(R.id.switch_vento_side).isChecked = false
                this.tipoVento = "2"
            } else {
                this.tipoVento = ""
            }
        }
        view.findViewById<Switch>(R.id.switch_vento_side).setOnCheckedChangeListener { buttonView, isChecked ->
            hideKeyboard(view)
            if (isChecked) {
                view.findViewById<Switch>(R.id.switch_vento_offshore).isChecked = false
                view.findViewById<Switch>(R.id.switch_vento_onshore).isChecked = false
                this.tipoVento = "3"
            } else {
                this.tipoVento = ""
            }
        }



        // tipoAzione must be set before mostraDialog, because the photo and video choices there
        // read it to pick the capture path.
        view.findViewById<ImageButton>(R.id.image_btn_camera).setOnClickListener{
            hideKeyboard(view)
            tipoAzione = TipoAzione.TAKE
            mostraDialog()
        }

        view.findViewById<ImageButton>(R.id.image_btn_choose_library).setOnClickListener{
            hideKeyboard(view)
            tipoAzione = TipoAzione.PICK
            mostraDialog()
        }

        // Hides the thumbnail and drops the attachment, so the next upload sends only the form
        // fields.
        view.findViewById<ImageButton>(R.id.image_button_cancella_thumb_segnalazione).setOnClickListener{
            view.findViewById<RelativeLayout>(R.id.thumb_1).visibility = View.GONE
            fileUpload = null
        }

        // All three required checks run, so each missing value shows its own toast, up to three at
        // once, before the send is refused.
        view.findViewById<Button>(R.id.button_aggiungi_segnalazione).setOnClickListener {

            var errore = false

            if(altezzaOnda == ""){
                Toast.makeText(context,context.getString(R.string.set_wave_height),Toast.LENGTH_SHORT).show()
                errore = true
            }
            if(affollamento == ""){
                Toast.makeText(context,context.getString(R.string.set_crowding),Toast.LENGTH_SHORT).show()
                errore = true
            }
            if(surfabilita == ""){
                Toast.makeText(context,context.getString(R.string.set_surfability),Toast.LENGTH_SHORT).show()
                errore = true
            }
            if(!errore){
                // From here the send button is enabled again only by uploadFallito. On success the
                // dialog is dismissed instead.
                val pulsanti = DisabilitaPulsanti(view.findViewById<Button>(R.id.button_aggiungi_segnalazione),
                    view.findViewById<LinearLayout>(R.id.layout_please_wait),
                    view.findViewById<TextView>(R.id.text_view_operazione_in_corso))
                pulsanti.disabilita()
                pulsanti.progress(true,context.getString(R.string.please_wait))
                upload()
            }
        }

        return view
    }

    /**
     * Opens a bottom sheet for choosing between photo and video. Each choice records tipoFile,
     * launches the picker or camera that tipoAzione selects, and closes the sheet. Cancel closes
     * it and leaves tipoFile as it was.
     */
    private fun mostraDialog(){
        val dialog = BottomSheetDialog(context,R.style.CustomBottomSheetDialogTheme)
        val view: View = layoutInflater.inflate(R.layout.fragment_popup_scelta_media, null)
        val fotoTextView: TextView = view.findViewById(R.id.text_view_media_foto)
        val videoTextView: TextView = view.findViewById(R.id.text_view_media_video)
        val annullaTextView: TextView = view.findViewById(R.id.text_view_annulla_scelta_media)

        fotoTextView.setOnClickListener {
            tipoFile = TipoFile.IMMAGINE
            if(tipoAzione == TipoAzione.PICK){
                pickImage(tipoFile)
            }else{
                takeImage(tipoFile)
            }
            dialog.dismiss()
        }
        videoTextView.setOnClickListener {
            tipoFile = TipoFile.VIDEO
            if(tipoAzione == TipoAzione.PICK){
                pickImage(tipoFile)
            }else{
                takeImage(tipoFile)
            }
            dialog.dismiss()
        }
        annullaTextView.setOnClickListener {
            dialog.dismiss()
        }
        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * createTempFile inserts a random number between the prefix and ".jpg", so each call makes a
     * new empty file in the app's external pictures folder. If getExternalFilesDir returns null,
     * createTempFile falls back to the system temporary directory.
     */
    private fun getPhotoFile(fileName: String): File {
        val storageDirectory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(fileName, ".jpg", storageDirectory)
    }

    /**
     * For a photo, the camera receives a content Uri for a fresh photoFile through EXTRA_OUTPUT,
     * and FileProvider throws IllegalArgumentException if no provider is declared for that
     * authority. For a video, a duration limit of 20 seconds is requested and the clip's Uri comes
     * back in the result Intent.
     */
    private fun takeImage(tipo: TipoFile) {
        if(tipo == TipoFile.IMMAGINE){
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            photoFile = getPhotoFile(FILENAME)
            val fileProvider = FileProvider.getUriForFile(context,"it.dalneren.lineapp.Fragments.fileprovider",photoFile!!)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileProvider)
            startActivityForResult(intent,IMAGETAKECODE)
        }else{ //video
            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20)
            startActivityForResult(intent,VIDEOTAKECODE)
        }
    }

    /**
     * Both branches open the system gallery filtered to images or videos. The chosen item's Uri
     * returns as data.data in onActivityResult.
     */
    private fun pickImage(tipo: TipoFile) {
        if(tipo == TipoFile.IMMAGINE){
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            photoFile = getPhotoFile(FILENAME)
            val fileProvider = FileProvider.getUriForFile(context,"it.dalneren.lineapp.Fragments.fileprovider",photoFile!!)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileProvider)
            startActivityForResult(intent,IMAGEPICKCODE)
        }else{ //video
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            intent.type = "video/*"
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20)
            startActivityForResult(intent,VIDEOPICKCODE)
        }
    }

    /**
     * Builds the report form on the calling thread from the fields set by the selectors. Attaching
     * media, building the body and sending all run on a new thread, and the outcome is reported
     * through uploadFallito or the callback.
     */
    private fun upload() {

        // An empty text box sends the hint text in place of a blank message.
        val testo_segnalazione = if (view!!.findViewById<EditText>(R.id.edit_text_testo_segnalazione).length() == 0) {
            view!!.findViewById<EditText>(R.id.edit_text_testo_segnalazione).hint.toString()
        } else {
            view!!.findViewById<EditText>(R.id.edit_text_testo_segnalazione).text.toString()
        }

        val timezone = TimeZone.getDefault() // You can get the default time zone from the device
        // The offset in force now is in milliseconds and includes daylight saving. Integer division keeps
        // whole hours and truncates toward zero, so +5:30 (19800000 ms) is sent as "5" and -3:30
        // as "-3".
        val timezoneOffset = timezone.getOffset(System.currentTimeMillis()) / 3600000
        val qurl = QueryUrl(TipoUrl.SETSEGNALAZIONESPOT)
        // id_spot wins when both ids are given; if both are null, the !! below throws
        // NullPointerException before any request is made.
        val idSpot = id_spot ?: id_scuola

        val client = OkHttpClient()
        var cachePath: String? = null
        // The builder stays unbuilt so that the worker thread can append the media part before
        // build is called.
        val multipartBody = MultipartBody.Builder()
        multipartBody.setType(MultipartBody.FORM)
        multipartBody.setType(MultipartBody.FORM)
            .addFormDataPart("uid", AppPreferences.uid)
            .addFormDataPart("token", AppPreferences.token)
            .addFormDataPart("id_spot", idSpot!!)
            .addFormDataPart("testo_segnalazione", testo_segnalazione)
            .addFormDataPart("fuso_orario", timezoneOffset.toString())
            .addFormDataPart("surfability", surfabilita)
            .addFormDataPart("altezza_onda", altezzaOnda)
            .addFormDataPart("affollamento", affollamento)
            .addFormDataPart("qty_vento", intesitaVento)
            .addFormDataPart("tipo_vento", tipoVento)

        // The video conversion takes a while, so it and the request run off the main thread; the
        // wait layout is shown and hidden on the main looper.
        Thread {
                // With no attachment, the form holds only the text fields. With one, exactly one
                // "file[]" part is added, together with a "parametro" field naming its kind.
                if (fileUpload != null) {
                    Handler(Looper.getMainLooper()).post(Runnable { progeress(true) })
                    // Pattern with an unpadded month and a 12-hour clock, so afternoon and morning
                    // uploads at the same clock time get the same name.
                    val timeStamp: String = SimpleDateFormat("dd_M_yyyy_hh_mm_ss").format(Date())
                    try {
                        if(fileUpload?.tipo == TipoFile.IMMAGINE){
                            multipartBody.addFormDataPart("parametro","immagine")
                            val fileName = "media_$timeStamp.jpg"
                            // The body is the JPEG byte array produced in onActivityResult at
                            // quality 50, sent from offset 0 for its full length.
                            multipartBody.addFormDataPart("file[]", fileName, fileUpload?.stream!!.toRequestBody("multipart/form-data".toMediaTypeOrNull(), 0))

                        }else{ // video
                            // The re-encoded copy goes into the app's cache directory under a name
                            // stamped to the second, next to the copy made in onActivityResult.
                            val cacheDir = context.cacheDir
                            cachePath = cacheDir.toPath().toString()
                            val timeVideo: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                            val video = fileUpload?.videoPath
                            val videoReduce = "$cachePath/video_$timeVideo" + "_compressed.mp4"
                            multipartBody.addFormDataPart("parametro","video")
                            val outputFile = File(videoReduce)
                            // re-encode the video with mpeg4 before sending it
                            val command = "-i $video -c:v mpeg4 $videoReduce"
                            // FFmpeg.execute runs synchronously, so the re-encoded file at videoReduce
                            // is complete before the request body below reads it. This happens on the
                            // thread started in upload, not on the main thread.
                            FFmpeg.execute(command)
                            // upload video
                            val videoMediaType = "video/*mp4".toMediaTypeOrNull()
                            // The request body is read from the re-encoded file through the
                            // content resolver, using a file Uri.
                            val requestBody = InputStreamRequestBody(videoMediaType!!,context.contentResolver,Uri.fromFile(outputFile))
                            multipartBody.addFormDataPart("file[]", "file.mp4", requestBody)
                        }
                    } catch (e: URISyntaxException) {
                        e.printStackTrace()
                    }
                }

            // Built only after the optional media part has been added, so the body has its final
            // set of parts.
            val finaleBody = multipartBody.build()
            Handler(Looper.getMainLooper()).post(Runnable { progeress(false) })
            // Hiding and then showing the wait layout again leaves it visible for the whole request.
            // The response, or a failure, hides it.
            Handler(Looper.getMainLooper()).post(Runnable { progeress(true) })
            // enqueue returns at once and OkHttp delivers the outcome on its own thread, so the
            // worker thread ends here.
            client.newCall(
                okhttp3.Request.Builder()
                    .url(qurl.urlCompleto)
                    .post(finaleBody).build()
            ).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e("UPLOAD", e.toString())
                    Handler(Looper.getMainLooper()).post(Runnable { uploadFallito() })
                }
                override fun onResponse(call: Call, response: Response) {
                    // The response is successful
                    if (response.isSuccessful){
                        // OkHttp calls onResponse on a background thread, so the view change is posted
                        // to the main looper. The callback and dismiss below run on the OkHttp thread.
                        // Failures and non-successful responses go to uploadFallito, so the dialog
                        // stays open and the report can be sent again.
                        Handler(Looper.getMainLooper()).post(Runnable {
                            progeress(false)
                        })
                        // Both branches pass the current value of segnalazioneCorrente, null
                        // included, to the caller.
                        if(segnalazioneCorrente != null){
                            callBack.onDataReceived(segnalazioneCorrente!!)
                        }else{
                            callBack.onDataReceived(null)
                        }
                        dismiss()
                    } else Handler(Looper.getMainLooper()).post(Runnable { uploadFallito() })
                }
            })
        }.start()
    }

    /**
     * Returns the media length in milliseconds. A missing file gives 0, as does a duration string
     * that is not a number. If the retriever finds no duration at all, the !! throws
     * NullPointerException.
     */
    fun File.getMediaDuration(context: Context): Long {
        // Check if the file exists
        if (!exists()) return 0

        // Use MediaMetadataRetriever to get metadata from the media file
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(context, Uri.parse(absolutePath))

        // Get the duration metadata
        val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)

        // Release retriever resources
        retriever.release()

        // Convert duration string to long and return
        return durationStr!!.toLongOrNull() ?: 0
    }


    /**
     * Only RESULT_OK is handled, so a cancelled camera or gallery leaves the previous attachment
     * in place. The thumbnail area is shown before the request code is checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        if (resultCode == Activity.RESULT_OK) {
            view!!.findViewById<RelativeLayout>(R.id.thumb_1).visibility = View.VISIBLE

            if(requestCode == IMAGEPICKCODE){
                // The full-size gallery image is decoded, and its JPEG at quality 50 becomes the
                // bytes that upload sends. The uncompressed bitmap is used as the preview.
                val bitmap: Bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver,Uri.parse(data?.data!!.toString()))
                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                fileUpload = FileUpload("1","",TipoFile.IMMAGINE,stream.toByteArray(),bitmap,true,"")
                view!!.findViewById<ImageView>(R.id.image_view_thumb_foto_segnalazione).setImageBitmap(bitmap)
            }

            // SELECT VIDEO FORM GALLERY

            if(requestCode == VIDEOPICKCODE){
                // The picked video is copied into the cache so that its duration, thumbnail and
                // FFmpeg re-encoding can work from a plain file path. Two picks in the same second
                // share a file name, and the later copy overwrites the earlier one.
                val uri = data?.data!!
                val contentResolver = context.contentResolver
                val parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r", null)
                val fileDescriptor = parcelFileDescriptor!!.fileDescriptor
                val inputStream = FileInputStream(fileDescriptor)
                val targetFile = File(context.cacheDir, "video_$timeStamp.mp4")
                val outputStream = FileOutputStream(targetFile)
                inputStream.copyTo(outputStream)
                // Integer division truncates. A 20.9-second clip gives 20900 / 1000 = 20, so it
                // passes whenever MainActivity.secondiVideo is above 20.
                val seconds = (targetFile.getMediaDuration(context) / 1000)
                if(seconds < MainActivity.secondiVideo) {
                    val bitmap = ThumbnailUtils.createVideoThumbnail(targetFile.absolutePath, MediaStore.Images.Thumbnails.MINI_KIND)
                    fileUpload = FileUpload("1", "", TipoFile.VIDEO, null, bitmap, true, targetFile.absolutePath)
                    view!!.findViewById<ImageView>(R.id.image_view_thumb_foto_segnalazione).setImageBitmap(bitmap)
                }else{
                    // A clip at or above the limit hides the preview and shows the duration
                    // message instead of becoming the attachment.
                    view!!.findViewById<RelativeLayout>(R.id.thumb_1).visibility = View.GONE
                    Toast.makeText(context, context.getString(R.string.video_duration), Toast.LENGTH_SHORT).show()
                }
            }

            // END SELECT VIDEO GALLERY

            if(requestCode == IMAGETAKECODE){
                // Reads the photo that the camera wrote into photoFile through EXTRA_OUTPUT.
                // tipoFile is IMMAGINE here, because this request code is launched only after the
                // photo choice.
                val bitmap = BitmapFactory.decodeFile(photoFile!!.absolutePath)
                val stream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream)
                fileUpload = FileUpload("1","",tipoFile,stream.toByteArray(),bitmap,true,"")
                view!!.findViewById<ImageView>(R.id.image_view_thumb_foto_segnalazione).setImageBitmap(bitmap)
            }
            // A recorded clip is copied into the cache like a picked one, but without the duration
            // check. If the camera returns no Uri, fileUpload is left as it was.
            if(requestCode == VIDEOTAKECODE){
                val uri = data?.data

                if(uri != null){
                    val contentResolver = context.contentResolver
                    val parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r", null)
                    val fileDescriptor = parcelFileDescriptor!!.fileDescriptor
                    val inputStream = FileInputStream(fileDescriptor)
                    val targetFile = File(context.cacheDir, "video_$timeStamp.mp4")
                    val outputStream = FileOutputStream(targetFile)
                    inputStream.copyTo(outputStream)
                    // save to app and get the bitmap for preview
                    val bitmap = ThumbnailUtils.createVideoThumbnail(targetFile.absolutePath, MediaStore.Images.Thumbnails.MINI_KIND)
                    fileUpload = FileUpload("1","",TipoFile.VIDEO,null, bitmap, true, targetFile.absolutePath)
                    view!!.findViewById<ImageView>(R.id.image_view_thumb_foto_segnalazione).setImageBitmap(bitmap)
                }
            }
        }
    }


    /**
     * Applies the app's dialog style to this DialogFragment in place of the default dialog theme.
     */
    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    /**
     * Does nothing once the fragment's view is destroyed (the dialog closed before the answer).
     */
    internal fun progeress(mostra: Boolean){
        // Uses safe calls on view, so a late post from the worker or OkHttp thread has no effect
        // once the view is gone.
        if(mostra){
            view?.findViewById<LinearLayout>(R.id.layout_please_wait)?.visibility = View.VISIBLE
        }else{
            view?.findViewById<LinearLayout>(R.id.layout_please_wait)?.visibility = View.GONE
        }
    }

    /**
     * The report was not stored (no answer, or an error answer): the wait layout goes, the send
     * button takes taps again and the request error is shown.
     */
    private fun uploadFallito() {
        progeress(false)
        // Re-enables the send button that was disabled when sending began, so the same form can be
        // sent again.
        view?.findViewById<Button>(R.id.button_aggiungi_segnalazione)?.isEnabled = true
        Toast.makeText(context, context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
    }

    /**
     * Called first by every selector, so tapping a choice closes the keyboard the text box may
     * have opened. It uses the window token of the view it is given.
     */
    private fun hideKeyboard(view: View) {
        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
