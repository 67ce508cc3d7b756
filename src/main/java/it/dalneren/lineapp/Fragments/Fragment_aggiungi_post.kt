/*
 * Composes a new post, or edits postCorrente, on a spot or school board, and sends it as a
 * multipart form. onCreateView fills in the author header and the category row and wires up the
 * buttons. The media sheets start a camera or picker activity, and onActivityResult turns each
 * result into a FileUpload, appends it to listaImmagini and redraws the thumbnail strip. In edit
 * mode, getGalleryPost first loads the post's existing media into that same list. upload builds
 * the form from the text, from the state that dialogTipoPost and doClikc set (tipoPost,
 * postInVetrina, pubblicaComeIdScuola) and from the new entries of listaImmagini. UploadCallback
 * then passes the server's answer to callBack and closes the dialog.
 */
package it.dalneren.lineapp.Fragments

import android.app.Activity
import android.app.Activity.RESULT_OK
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
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.arthenica.mobileffmpeg.FFmpeg
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Adapter.AddedImageAdapter
import it.dalneren.lineapp.Interfacce.CallBackListenerSelezioneTipoPubblicazione
import it.dalneren.lineapp.MainActivity
import it.dalneren.lineapp.Model.Bacheca
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.CallBackListenerAddPost
import it.dalneren.lineapp.UtilityClass.CircleTransform
import it.dalneren.lineapp.UtilityClass.CustomDialog
import it.dalneren.lineapp.UtilityClass.PubblicaCome
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URISyntaxException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor arguments are read directly. id_spot, or id_scuola when id_spot is null, must be
 * non-null, and so must the matching nomeSpot or nomeScuola, because onCreateView and upload
 * dereference them with !!. A non-null postCorrente puts the dialog in edit mode. callBack
 * receives the server's "e" object after a successful send.
 */
class Fragment_aggiungi_post(
    var id_spot: String?,
    var id_scuola: String?,
    var postCorrente: Bacheca?,
    private var callBack: CallBackListenerAddPost,
    var nomeSpot: String?,
    var nomeScuola: String?
) : DialogFragment(), CallBackListenerSelezioneTipoPubblicazione {

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    /**
     * Set in onAttach by casting the host, so the host must be an AppCompatActivity or the cast
     * throws. Every method below relies on it for resources, runOnUiThread and starting
     * activities, so it is only usable from onAttach on.
     */
    lateinit var context: AppCompatActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context as AppCompatActivity
    }
    /**
     * Assigned only by GalleryPostCallback or onActivityResult; reading it before either has run
     * throws.
     */
    lateinit var adapter: AddedImageAdapter
    /**
     * Publish-as dialog; it gets this fragment as its listener, so a choice lands in doClikc,
     * which closes it.
     */
    lateinit var dialog : CustomDialog
    var contieneInizalmenteMedia=false
    /**
     * Created by takeImage and pickImage for photos. The IMAGETAKECODE result decodes it, and
     * upload takes the thumb path of the first new photo from it.
     */
    var photoFile: File?=null
    var tmpURI: Uri?=null
    /**
     * Holds both the media loaded from the server in edit mode and the new items added here;
     * upload sends only the entries marked nuovo.
     */
    var listaImmagini:MutableList<FileUpload> = ArrayList()
    var tipoFile: TipoFile = TipoFile.IMMAGINE
    var tipoAzione: TipoAzione = TipoAzione.PICK
    /**
     * Category sent as categoria_post; an empty string means "Standard".
     */
    var tipoPost:String=""
    /**
     * Id of the next new item, starting at 1 and growing by one per added item, so three additions
     * get "1", "2" and "3".
     */
    var idImageAdded:Int=1
    /**
     * Kept as the string "1" or "0" because it is sent unchanged as flag_vetrina.
     */
    var postInVetrina="0"
    val FILENAME = "media_"
    private val IMAGEPICKCODE = 1000 // Any value
    private  val IMAGETAKECODE=1002
    private  val VIDEOPICKCODE=1004
    private  val VIDEOTAKECODE=1006
    /**
     * Sent as pubblicacome_id_scuola. It starts empty, becomes the user's school id on a school
     * board when the user has one, and doClikc sets it to the chosen id or "0".
     */
    var pubblicaComeIdScuola:String=""
    /**
     * Gates the category label and arrow. It is true only after onCreateView sees a school user on
     * a school board, or after doClikc picks a school with no spot.
     */
    var categoriaSelezionabile=false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_aggiungi_post, container, false)
        // Passing this as listener routes the publish-as choice back to doClikc.
        dialog= CustomDialog(context,this)
        // The showcase switch starts disabled and hidden; only a category picked in dialogTipoPost
        // enables it.
        rootView.findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isEnabled=false
        rootView.findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isClickable=false
        rootView.findViewById<LinearLayout>(R.id.layout_pubblica_vetrina).visibility=View.GONE
        // The category row shows only on a school board that is the user's own school, that is,
        // when AppPreferences.id_scuola equals id_scuola.
        if(this.id_scuola!=null) {
            if (AppPreferences.id_scuola!=id_scuola) {
                rootView.findViewById<RelativeLayout>(R.id.layout_tipopost).visibility=View.GONE
                rootView.findViewById<View>(R.id.divider46).setBackgroundColor(resources.getColor(R.color.colorGrayLight))
                rootView.findViewById<View>(R.id.divider47).visibility=View.GONE
            }
            else{
                rootView.findViewById<RelativeLayout>(R.id.layout_tipopost).visibility=View.VISIBLE
                rootView.findViewById<View>(R.id.divider46).setBackgroundColor(resources.getColor(R.color.colorPrimary))
                rootView.findViewById<View>(R.id.divider47).visibility=View.VISIBLE
            }
        }
        else{
            rootView.findViewById<RelativeLayout>(R.id.layout_tipopost).visibility=View.GONE
            rootView.findViewById<View>(R.id.divider46).setBackgroundColor(resources.getColor(R.color.colorGrayLight))
            rootView.findViewById<View>(R.id.divider47).visibility=View.GONE
        }

        // The header is filled only when an avatar is stored; otherwise the name and avatar views
        // keep their layout defaults. tipo goes to CircleTransform: 0 by default, 1 when
        // flag_coach is "1", 2 when posting as the school.
        if(!AppPreferences.avatar.isNullOrBlank()) {
            var immagine = AppPreferences.avatar
            var tipo = 0

            if (AppPreferences.flag_coach == "1")
                tipo = 1

            // On any school board, a user who has a school posts as that school by default. This
            // applies even when it is not this board's school, and in that case the category row
            // stays hidden although categoriaSelezionabile is true.
            if (id_scuola!=null) {
                if (!AppPreferences.id_scuola.isNullOrBlank()) {
                    immagine = AppPreferences.logo_scuola
                    rootView.findViewById<TextView>(R.id.text_view_utente_aggiungi_post).text = AppPreferences.nome_scuola
                    pubblicaComeIdScuola=AppPreferences.id_scuola
                    categoriaSelezionabile=true
                    tipo=2
                } else
                    rootView.findViewById<TextView>(R.id.text_view_utente_aggiungi_post).text = AppPreferences.nome_utente

            }
            else
                rootView.findViewById<TextView>(R.id.text_view_utente_aggiungi_post).text = AppPreferences.nome_utente

            val picasso = Picasso.get().load(immagine).transform(CircleTransform(tipo, 10F))
            picasso.into(rootView.findViewById<ImageView>(R.id.image_view_avatar_aggiungi_post))
        }

        rootView.findViewById<TextView>(R.id.textView_tipo_post_sel).setOnClickListener {
            if(categoriaSelezionabile) {
                // tipoPost is cleared before the sheet opens and stays empty unless an option is
                // tapped; leaving the sheet without one resets the category as "Annulla" does.
                tipoPost = ""
                dialogTipoPost()
            }
        }

        rootView.findViewById<ImageButton>(R.id.tipo_post_arrow).setOnClickListener {
            if(categoriaSelezionabile) {
                tipoPost = ""
                dialogTipoPost()
            }
        }

        // The category badge stays hidden until a category with a label image is picked.
        rootView.findViewById<ImageView>(R.id.image_view_tipo_post).visibility=View.GONE

        // A user whose school id is empty gets no publish-as button, and the avatar tap below does
        // nothing for them.
        if(AppPreferences.id_scuola=="")
            rootView.findViewById<ImageButton>(R.id.image_btn_pubblica_come).visibility=View.GONE


        rootView.findViewById<ImageView>(R.id.image_view_avatar_aggiungi_post).setOnClickListener {
            if(AppPreferences.id_scuola!="")
                dialog.openDialog()
        }





        // The board title is the spot name when posting to a spot, otherwise the school name.
        if(id_spot!=null)
            rootView.findViewById<TextView>(R.id.text_view_bacheca_aggiungi_post).text=nomeSpot!!
        else
            rootView.findViewById<TextView>(R.id.text_view_bacheca_aggiungi_post).text=nomeScuola!!

        val recyclerAdded= rootView.findViewById<RecyclerView>(R.id.recycler_view_thumb_aggiungi_post)
        recyclerAdded.layoutManager= LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,false)

        // Edit mode pre-fills the text, relabels the send button and fetches the post's existing
        // media asynchronously.
        if(postCorrente!=null){
            rootView.findViewById<EditText>(R.id.edit_text_testo_post).setText(postCorrente!!.testo)
            rootView.findViewById<Button>(R.id.button_aggiungi_post).text=context.getString(R.string.save)
            getGalleryPost()
        }
        rootView.findViewById<ImageButton>(R.id.button_chiudi_add_post).setOnClickListener {
            dismiss()
        }

        rootView.findViewById<ImageButton>(R.id.image_btn_choose_library).setOnClickListener {
            tipoAzione=TipoAzione.PICK
            dialogMedia()
        }

        rootView.findViewById<ImageButton>(R.id.image_btn_camera).setOnClickListener {
            tipoAzione=TipoAzione.TAKE
            dialogMedia()
        }

        // Sending is refused only when both the text and the media list are empty. In edit mode,
        // media loaded from the server count, because they sit in the same list.
        rootView.findViewById<Button>(R.id.button_aggiungi_post).setOnClickListener{
            val testo=requireView().findViewById<EditText>(R.id.edit_text_testo_post).text
            if(testo.length==0 && listaImmagini.size==0)
                Toast.makeText(context,context.getString(R.string.insert_text_or_img),Toast.LENGTH_SHORT).show()
            else
                upload()


        }

        // Changes made in code to isChecked in dialogTipoPost and doClikc also fire this listener.
        // So picking "offerta" sets postInVetrina to "1", and "Standard" sets it back to "0".
        rootView.findViewById<Switch>(R.id.switch_pubblica_in_vetrina).setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked)
                postInVetrina="1"
            else
                postInVetrina="0"
            hideKeyboard(rootView)
        }
        return rootView
    }

    /**
     * Bottom sheet of post categories. "offerta", "evento" and "surfcamp" enable and check the
     * showcase switch. Standard and cancel, also leaving the sheet without a choice, reset tipoPost
     * to "", then uncheck and hide the switch.
     */
    private fun dialogTipoPost(){

        // This local sheet hides the fragment's dialog field inside the method, so each
        // dialog.dismiss() below closes only the sheet.
        val dialog = BottomSheetDialog(context, R.style.CustomBottomSheetDialogTheme)
        val view = layoutInflater.inflate(R.layout.fragment_popup_filtro_vetrina,null)

        val testoTutti =  view.findViewById<TextView>(R.id.text_view_tutti)
        val testoOfferta = view.findViewById<TextView>(R.id.text_view_offerta)
        val testoEvento = view.findViewById<TextView>(R.id.text_view_evento)
        val testoSurfCamp = view.findViewById<TextView>(R.id.text_view_surfcamp)
        val testoAnnulla = view.findViewById<TextView>(R.id.text_view_annulla_filtro_vetrina)
        val titolo = view.findViewById<TextView>(R.id.textView18)
        titolo.setText(context.getString(R.string.post_type_sel))
        testoTutti.text="Standard"
        testoTutti.setOnClickListener {
            tipoPost=""
            requireView().findViewById<ImageView>(R.id.image_view_tipo_post).visibility=View.GONE
            requireView().findViewById<TextView>(R.id.textView_tipo_post_sel).text="Standard"
            requireView().findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isEnabled=false
            requireView().findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isClickable=false
            requireView().findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isChecked=false

            requireView().findViewById<LinearLayout>(R.id.layout_pubblica_vetrina).visibility=View.GONE
            requireView().findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isChecked=false
            dialog.dismiss()
        }

        testoOfferta.setOnClickListener {
            tipoPost="offerta"
            requireView().findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isEnabled=true
            requireView().findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isClickable=true
            requireView().findViewById<ImageView>(R.id.image_view_tipo_post).visibility=View.VISIBLE
            requireView().findViewById<TextView>(R.id.textView_tipo_post_sel).text=testoOfferta.text
            requireView().findViewById<ImageView>(R.id.image_view_tipo_post).setImageResource(R.drawable.offerte_label)
            requireView().findViewById<LinearLayout>(R.id.layout_pubblica_vetrina).visibility=View.VISIBLE
            requireView().findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isChecked=true
            dialog.dismiss()
        }

        testoEvento.setOnClickListener {
            tipoPost="evento"
            requireView().findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isEnabled=true
            requireView().findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isClickable=true
            requireView().findViewById<ImageView>(R.id.image_view_tipo_post).visibility=View.VISIBLE
            requireView().findViewById<TextView>(R.id.textView_tipo_post_sel).text=testoEvento.text
            requireView().findViewById<ImageView>(R.id.image_view_tipo_post).setImageResource(R.drawable.eventi_label)
            requireView().findViewById<LinearLayout>(R.id.layout_pubblica_vetrina).visibility=View.VISIBLE
            requireView().findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isChecked=true

            dialog.dismiss()
        }

        testoSurfCamp.setOnClickListener {
            tipoPost="surfcamp"
            requireView().findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isEnabled=true
            requireView().findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isClickable=true
            requireView().findViewById<ImageView>(R.id.image_view_tipo_post).visibility=View.VISIBLE
            requireView().findViewById<TextView>(R.id.textView_tipo_post_sel).text=testoSurfCamp.text
            requireView().findViewById<ImageView>(R.id.image_view_tipo_post).setImageResource(R.drawable.surfcamp_label)
            requireView().findViewById<LinearLayout>(R.id.layout_pubblica_vetrina).visibility=View.VISIBLE
            requireView().findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isChecked=true

            dialog.dismiss()
        }

        testoAnnulla.setOnClickListener {
            tipoPost=""
            requireView().findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isEnabled=false
            requireView().findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isClickable=false
            requireView().findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isChecked=false
            requireView().findViewById<ImageView>(R.id.image_view_tipo_post).visibility=View.GONE
            requireView().findViewById<TextView>(R.id.textView_tipo_post_sel).text="Standard"
            requireView().findViewById<LinearLayout>(R.id.layout_pubblica_vetrina).visibility=View.GONE
            requireView().findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isChecked=false
            dialog.dismiss()
        }
        // Cancelling reuses the Annulla handler through performClick, so both ways out leave the
        // same state.
        dialog.setOnCancelListener { testoAnnulla.performClick() }

        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * Declared inside the fragment, so it is only usable here. It returns the length in
     * milliseconds read by MediaMetadataRetriever, or 0 when the file does not exist or the value
     * is not a number. The retriever is released before returning.
     */
    fun File.getMediaDuration(context: Context): Long {
        if (!this.exists()) return 0L
        return MediaMetadataRetriever().let {
            it.setDataSource(context, Uri.parse(this.absolutePath))
            val duration = it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            it.release()
            val time = duration.toLongOrNull() ?: 0L
            return@let time
        }
    }

    /**
     * The action, camera or gallery, was already stored in tipoAzione by the button that opened
     * this sheet. The row tapped here only picks photo or video and records it in tipoFile for
     * onActivityResult.
     */
    private fun dialogMedia(){
        val dialog = BottomSheetDialog(context, R.style.CustomBottomSheetDialogTheme)
        val view = layoutInflater.inflate(R.layout.fragment_popup_scelta_media,null)
        val testoFoto =  view.findViewById<TextView>(R.id.text_view_media_foto)
        val testoVideo = view.findViewById<TextView>(R.id.text_view_media_video)
        val testoAnnulla = view.findViewById<TextView>(R.id.text_view_annulla_scelta_media)

        testoFoto.setOnClickListener{
            tipoFile=TipoFile.IMMAGINE
            if(tipoAzione==TipoAzione.PICK)
                pickImage(tipoFile)
            else
                takeImage(tipoFile)
            dialog.dismiss()
        }

        testoVideo.setOnClickListener {
            tipoFile=TipoFile.VIDEO
            if(tipoAzione==TipoAzione.PICK)
                pickImage(tipoFile)
            else
                takeImage(tipoFile)
            dialog.dismiss()
        }

        testoAnnulla.setOnClickListener {
            dialog.dismiss()
        }

        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * Used by the showcase switch listener, so toggling it also closes the soft keyboard.
     */
    private fun hideKeyboard(view: View) {
        val imm = view.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Posts credentials, the whole-hour offset and the post id to GETBACHECAPOSTDETTAGLIO, and
     * GalleryPostCallback handles the answer. It needs postCorrente and its id to be non-null.
     */
    private fun getGalleryPost(){
        val queryUrl= QueryUrl(TipoUrl.GETBACHECAPOSTDETTAGLIO)
        val tz = TimeZone.getDefault()
        // The offset in force now is in milliseconds and includes daylight saving. The integer division keeps
        // whole hours only, so UTC+1 gives 3,600,000 / 3,600,000 = 1 and UTC+5:30 gives 19,800,000
        // / 3,600,000 = 5.
        val  fusoOrario = tz.getOffset(System.currentTimeMillis())/ (60 * 60 * 1000)

        queryUrl.addParam("uid", AppPreferences.uid)
        queryUrl.addParam("token", AppPreferences.token)
        queryUrl.addParam("fuso_orario", fusoOrario.toString())
        queryUrl.addParam("id_post", postCorrente?.id!!)

        // A new client per call; the request is queued and the answer arrives on an OkHttp worker
        // thread.
        val client = OkHttpClient()

        val body = queryUrl.body.toRequestBody()
        val request = Request.Builder().method("POST",body).url(queryUrl.urlCompleto).build()

        client.newCall(request).enqueue(GalleryPostCallback(this))

    }

    /**
     * Holds the fragment only weakly, so a pending request does not keep a closed dialog in
     * memory.
     */
    private class GalleryPostCallback(fragment: Fragment_aggiungi_post) : Callback{

        private val weakReference = WeakReference(fragment)


        override fun onFailure(call: Call, e: IOException) {

        }

        override fun onResponse(call: Call, response: Response) {
            // the dialog may be closed, and gone, before the answer arrives: then nothing is shown
            val fragment = weakReference.get() ?: return
            // the body is read off the main thread before switching to it
            val responseData = response.body!!.string()
            fragment.context.runOnUiThread {
                if (fragment.view == null) return@runOnUiThread
                // an answer that is not successful or not JSON is taken as a status false
                val json = try { if (response.isSuccessful) JSONObject(responseData) else null } catch (e: JSONException) { null }
                // A false status leaves the list and the strip as they are.
                if(json == null || !json.getBoolean("status")) {

                } else {
                    // Each item of "e" gets its "thumb" copied into "full" before a FileUpload is
                    // built from it and appended after any items the user already added.
                    val arrayList = json.getJSONArray("e")
                    for (i in 0 until arrayList.length()) {
                        val item = arrayList.getJSONObject(i)
                        item.put("full",item.getString("thumb"))
                        fragment.listaImmagini.add(FileUpload(item,fragment.context))
                    }

                    if(arrayList.length()==0 && fragment.postCorrente!!.testo.isBlank())
                        fragment.contieneInizalmenteMedia=true
                    else
                        fragment.contieneInizalmenteMedia=false

                    // The adapter gets postCorrente and callBack, and is rebuilt here because
                    // onActivityResult may not have created one yet.
                    fragment.adapter = AddedImageAdapter(fragment.listaImmagini,fragment.postCorrente,fragment.callBack)
                    fragment.requireView().findViewById<RecyclerView>(R.id.recycler_view_thumb_aggiungi_post).adapter=fragment.adapter
                    fragment.adapter.notifyDataSetChanged()
                }
            }
        }

    }

    private fun upload(){
        val mainLooper= Looper.getMainLooper()
        // The handler is created here, on the main thread, so UploadCallback can post view changes
        // back to it from OkHttp's thread.
        val mainThreadHandler= Handler(mainLooper)

        // The button stays disabled while the request runs, so a second tap cannot send the post
        // twice; a failure or an error answer restores it.
        requireView().findViewById<LinearLayout>(R.id.layout_please_wait).visibility=View.VISIBLE
        requireView().findViewById<Button>(R.id.button_aggiungi_post).isClickable=false
        requireView().findViewById<Button>(R.id.button_aggiungi_post).isEnabled=false
        val tz = TimeZone.getDefault()
        // Same whole-hour offset as in getGalleryPost, for example 3,600,000 / 3,600,000 = 1 for
        // UTC+1.
        val  fusoOrario = tz.getOffset(System.currentTimeMillis())/ (60 * 60 * 1000)

        // A new post goes to SETPOSTBACHECA, an edit goes to MODPOSTBACHECA.
        var queryUrl= QueryUrl(TipoUrl.SETPOSTBACHECA)
        if(postCorrente!=null)
            queryUrl= QueryUrl(TipoUrl.MODPOSTBACHECA)

        // The board id is always sent in the id_spot field, whether it comes from the spot or from
        // the school.
        val idBacheca= id_spot ?: id_scuola!!
        val client = OkHttpClient()
        // The builder is left open, not built, so the background thread can append file parts and
        // tipo_post before calling build().
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .setType(MultipartBody.FORM)
                .addFormDataPart("uid",AppPreferences.uid)
                .addFormDataPart("token",AppPreferences.token)
                .addFormDataPart("id_spot",idBacheca)
                .addFormDataPart("testo",requireView().findViewById<EditText>(R.id.edit_text_testo_post).text.toString())
                .addFormDataPart("pubblicacome_id_scuola",pubblicaComeIdScuola)
                .addFormDataPart("categoria_post",tipoPost)
                .addFormDataPart("fuso_orario",fusoOrario.toString())
                .addFormDataPart("flag_vetrina",postInVetrina)


        // In edit mode, the shared postCorrente object is updated in place before the request is
        // sent.
        if(postCorrente!=null){
            body.addFormDataPart("id_post",postCorrente?.id!!)
            postCorrente!!.pubblicacome_id_scuola=pubblicaComeIdScuola
            postCorrente!!.testo=requireView().findViewById<EditText>(R.id.edit_text_testo_post).text.toString()
            postCorrente!!.categoria_post=""
            // Any value other than "0", including the initial empty string, copies the user's
            // school logo and name into the post.
            if(pubblicaComeIdScuola!="0") {
                postCorrente?.logo_scuola = AppPreferences.logo_scuola
                postCorrente?.nome_scuola = AppPreferences.nome_scuola
            }
            postCorrente?.qty_files=listaImmagini.size
        }
        var thumbPath = "" //serve solo x MODPOST
        // This local hides the tipoPost field: the field goes as categoria_post, this one as
        // tipo_post. It stays "testo" unless at least one new item is sent, and then it becomes
        // "immagine" for photos and videos alike.
        var tipoPost="testo"

        // The video conversion takes a while, so it and the request run off the main thread;
        // UploadCallback posts every view change to the main looper.
        Thread {
            // Only entries marked nuovo are sent. Parts are named after the list position, so a
            // new video at index 2 is sent as "file2.mp4", and each file adds its own "parametro"
            // part.
            for (i in 0 until listaImmagini.size){

                if(listaImmagini[i].nuovo) {
                    try {
                        if (listaImmagini[i].tipo != TipoFile.IMMAGINE) {
                            // The re-encoded copy goes to the cache directory under a name with a
                            // timestamp to the second.
                            val path =
                                context.cacheDir.toPath().toString() + "/video_" + SimpleDateFormat("yyyyMMdd_HHmmss").format(
                                    Date()
                                ) + "_compressed.mp4"

                            tipoPost = "immagine"
                            // The first new item supplies the thumb path. For a video this is its
                            // original videoPath, stored in postCorrente.thumb_video, not the
                            // re-encoded file.
                            if (thumbPath == "") {
                                thumbPath = listaImmagini[i].videoPath
                                postCorrente?.thumb_video = thumbPath
                            }

                            val command =
                                "-i ${listaImmagini[i].videoPath} -c:v mpeg4 $path"
                            // FFmpeg.execute returns only when the conversion ends. Because it
                            // runs on this background thread, the file is complete before it is
                            // wrapped below.
                            FFmpeg.execute(command)

                            val mFile = File(path)

                            val type = "video/*mp4".toMediaTypeOrNull()!!
                            // The part streams the converted file through the content resolver
                            // from its file Uri.
                            val fileRequestBody: RequestBody =
                                InputStreamRequestBody(
                                    type,
                                    context.contentResolver,
                                    Uri.fromFile(mFile)
                                )
                            body.addFormDataPart("file[]", "file$i.mp4", fileRequestBody)
                            body.addFormDataPart("parametro", "video")
                        } else {
                            if (thumbPath == "") {
                                // The thumb path of the first new photo comes from photoFile, the
                                // last file made by takeImage or pickImage, not from this entry.
                                val nomeFile = photoFile?.absolutePath!!
                                postCorrente?.thumb = photoFile?.absolutePath!!
                                thumbPath = nomeFile
                            }

                            tipoPost = "immagine"
                            body.addFormDataPart("parametro", "immagine")
                            body.addFormDataPart(
                                "file[]",
                                "file$i.jpg",
                                RequestBody.create("image/*jpg".toMediaTypeOrNull(), listaImmagini[i].stream!!)
                            )
                        }
                    } catch (e: URISyntaxException) {
                        e.printStackTrace()
                    }
                }


            }

            // Added after the loop so that it reflects whether any new media was appended.
            body.addFormDataPart("tipo_post",tipoPost)
            val finaleBody = body.build()
            val request = Request.Builder().url(queryUrl.urlCompleto).post(finaleBody).build()
            // Queued from this worker thread; UploadCallback moves every UI change to the main
            // looper.
            client.newCall(request).enqueue(UploadCallback(this,mainThreadHandler))
        }.start()

    }

    /**
     * Holds the fragment weakly and the main-thread handler created in upload strongly (nothing
     * else holds it until the answer). OkHttp calls back on a worker thread, so every view change
     * is posted to that handler.
     */
    private class UploadCallback(fragment: Fragment_aggiungi_post, private val handler: Handler) : Callback{
        private val weakReference = WeakReference(fragment)

        /**
         * Undoes what upload did on entry: hides the wait overlay and re-enables the send button,
         * unless the dialog was closed meanwhile.
         */
        override fun onFailure(call: Call, e: IOException) {
            val fragment = weakReference.get() ?: return
            handler.post {
                if (fragment.view == null) return@post
                fragment.requireView().findViewById<LinearLayout>(R.id.layout_please_wait).visibility=View.GONE
                fragment.requireView().findViewById<Button>(R.id.button_aggiungi_post).isClickable=true
                fragment.requireView().findViewById<Button>(R.id.button_aggiungi_post).isEnabled=true
                // The toast shows the IOException's own message.
                Toast.makeText(fragment.context, e.message, Toast.LENGTH_LONG).show()
            }

        }

        override fun onResponse(call: Call, response: Response) {
            val fragment = weakReference.get() ?: return
            // the body is read off the main thread before switching to it
            val responseData = response.body!!.string()
            handler.post {
                // an answer that is not successful or not JSON fails as a status false does
                val json = try { if (response.isSuccessful) JSONObject(responseData) else null } catch (e: JSONException) { null }
                // On the failure path the wait overlay and the button are restored only if the
                // view still exists. The toast shows the server's "errore" when the answer parsed,
                // or a generic error otherwise.
                if (json == null || !json.getBoolean("status")) {
                    if (fragment.view != null) {
                        fragment.requireView().findViewById<LinearLayout>(R.id.layout_please_wait).visibility=View.GONE
                        fragment.requireView().findViewById<Button>(R.id.button_aggiungi_post).isClickable=true
                        fragment.requireView().findViewById<Button>(R.id.button_aggiungi_post).isEnabled=true
                    }
                    Toast.makeText(fragment.context, json?.getString("errore") ?: fragment.context.getString(R.string.request_error), Toast.LENGTH_LONG)
                        .show()
                } else {
                    val message: String

                    // Only a new post sends the local "refresh" broadcast, with extra "refresh"
                    // set to true; an edit only shows a different message.
                    if (fragment.postCorrente == null) {
                        message = fragment.context.getString(R.string.postadded)

                        val refresh=Intent("refresh")
                        refresh.putExtra("refresh",true)
                        LocalBroadcastManager.getInstance(fragment.context).sendBroadcast(refresh)

                    } else
                        message = fragment.context.getString(R.string.postedited)


                    Toast.makeText(fragment.context, message, Toast.LENGTH_SHORT).show()

                    // The server's "e" object goes to the caller before the dialog closes.
                    fragment.callBack.addOK(json.getJSONObject("e"))
                    fragment.dismiss()
                }
            }
        }

    }

    /**
     * Only RESULT_OK is handled, so a cancelled picker or camera leaves the list unchanged. The
     * timestamp is taken once and names any video copied below.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        if (resultCode == RESULT_OK) {
            if (requestCode == IMAGEPICKCODE) {
                // The picked image is decoded from the returned Uri and re-compressed as JPEG at
                // quality 90. The bytes and the bitmap are stored as a new photo entry.
                val bitmapGallery = MediaStore.Images.Media.getBitmap(context.contentResolver,
                    Uri.parse(
                        data?.data!!.toString()
                    )
                )
                val stream = ByteArrayOutputStream()
                bitmapGallery.compress(Bitmap.CompressFormat.JPEG,90,stream)
                listaImmagini.add(FileUpload(
                        idImageAdded.toString(),"",TipoFile.IMMAGINE,stream.toByteArray(),bitmapGallery,true,""))
                idImageAdded++
            }
            if (requestCode == VIDEOPICKCODE) {
                // The video is copied into the cache so that a plain file path exists for the
                // duration check, the thumbnail and FFmpeg in upload.
                tmpURI = data?.data

                val inputStream= FileInputStream(context.contentResolver.openFileDescriptor(tmpURI!!, "r", null)!!.fileDescriptor)
                val file= File(context.cacheDir,"video_$timeStamp.mp4")
                val outputStream= FileOutputStream(file)
                inputStream.copyTo(outputStream)
                // Milliseconds are turned into whole seconds by integer division, so 19,999 ms
                // counts as 19. The result must be strictly below MainActivity.secondiVideo or
                // only a toast is shown.
                if(file.getMediaDuration(context)/1000< MainActivity.secondiVideo) {
                    val thumb = ThumbnailUtils.createVideoThumbnail(
                          file.absolutePath,MediaStore.Images.Thumbnails.MINI_KIND
                    )

                        listaImmagini.add(
                            FileUpload(
                                idImageAdded.toString(),
                                "",
                                TipoFile.VIDEO,
                                null,
                                thumb,
                                true,
                                file.absolutePath
                            )
                        )
                        idImageAdded++

                }
                else Toast.makeText(context,context.getString(R.string.video_duration),Toast.LENGTH_SHORT).show()
            }
            if (requestCode == IMAGETAKECODE) {
                // Reads the file that the camera wrote through the EXTRA_OUTPUT Uri set in
                // takeImage.
                val bitmapTake= BitmapFactory.decodeFile(photoFile!!.absolutePath)
                val streamTake=ByteArrayOutputStream()
                bitmapTake.compress(Bitmap.CompressFormat.JPEG,90,streamTake)
                listaImmagini.add(FileUpload(idImageAdded.toString(),"",tipoFile,streamTake.toByteArray(),bitmapTake,true,""))
                idImageAdded++
            }
            if (requestCode == VIDEOTAKECODE) {
                // A recorded video is kept only when the result carries a Uri, and no duration
                // check is made here; the capture intent asked for a 20-second limit.
                if(data?.data!=null){

                    tmpURI=data.data


                    val inputStream= FileInputStream(context.contentResolver.openFileDescriptor(tmpURI!!, "r", null)!!.fileDescriptor)
                    val file= File(context.cacheDir,"video_$timeStamp.mp4")
                    val outputStream= FileOutputStream(file)
                    inputStream.copyTo(outputStream)

                    val thumb=ThumbnailUtils.createVideoThumbnail(file.absolutePath,MediaStore.Images.Thumbnails.MINI_KIND)
                    listaImmagini.add(FileUpload(idImageAdded.toString(),"",TipoFile.VIDEO,null,thumb,true,file.absolutePath))
                    idImageAdded++

                }
            }
            // The adapter is rebuilt after every OK result, even one that added nothing.
            if(postCorrente==null)
                adapter=AddedImageAdapter(listaImmagini,null,callBack)
            else
                adapter=AddedImageAdapter(listaImmagini,postCorrente,callBack)

            requireView().findViewById<RecyclerView>(R.id.recycler_view_thumb_aggiungi_post).adapter=adapter
            adapter.notifyDataSetChanged()
        }
    }

    private fun getPhotoFile(fileName: String): File {
        val fileDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile adds a generated part between the prefix and ".jpg", so repeated captures
        // do not overwrite one another.
        return File.createTempFile(fileName,".jpg",fileDir)
    }

    private fun takeImage(tipo: TipoFile){
        if(tipo== TipoFile.IMMAGINE){
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            photoFile = getPhotoFile(FILENAME)
            // The FileProvider Uri with this authority lets the camera app write into photoFile.
            val fileProvider = FileProvider.getUriForFile(context,
                    "it.dalneren.lineapp.Fragments.fileprovider",photoFile!!)
            intent .putExtra(MediaStore.EXTRA_OUTPUT,fileProvider)
            startActivityForResult(intent, IMAGETAKECODE)
        }
        else{
            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            // Asks the camera app to stop recording at 20 seconds.
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20)
            startActivityForResult(intent, VIDEOTAKECODE)

        }
    }

    private fun pickImage(tipo:TipoFile){
        if(tipo== TipoFile.IMMAGINE) {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            // A photo pick also replaces photoFile. onActivityResult reads the picked Uri instead,
            // but upload still takes the thumb path from this file.
            photoFile = getPhotoFile(FILENAME)
            val fileProvider = FileProvider.getUriForFile(
                context,
                "it.dalneren.lineapp.Fragments.fileprovider", photoFile!!
            )
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileProvider)
            startActivityForResult(intent, IMAGEPICKCODE)
        }
            else{
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
            // Restricts the picker to video types.
            intent.type="video/*"
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20)
            startActivityForResult(intent, VIDEOPICKCODE)
            }
    }

    /**
     * Called when an identity is chosen in the publish-as dialog. A school identity sets
     * pubblicaComeIdScuola to its id and allows a category only when there is no spot. Any other
     * identity publishes with "0" and clears the category and the showcase flag, as "Standard" does.
     */
    override fun doClikc(item: PubblicaCome) {
        // The avatar shows the chosen identity's image at once, before any layout changes.
        Picasso.get().load(item.image).transform(CircleTransform(1, 6F)).into(requireView().findViewById<ImageView>(R.id.image_view_avatar_aggiungi_post))

        if(item.tipo=="scuola"){
            pubblicaComeIdScuola=item.id
            // A school identity allows choosing a category only when there is no spot.
            categoriaSelezionabile= id_spot == null
            // On the user's own school board, choosing the school shows the category row and the
            // showcase row again. The switch stays disabled until a category is picked.
            if(this.id_scuola!=null) {
                if (AppPreferences.id_scuola == id_scuola) {
                    requireView().findViewById<LinearLayout>(R.id.layout_pubblica_vetrina).visibility = View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.layout_tipopost).visibility = View.VISIBLE
                    requireView().findViewById<View>(R.id.divider46).setBackgroundColor(resources.getColor(R.color.colorPrimary))
                    requireView().findViewById<View>(R.id.divider47).visibility = View.VISIBLE
                }
            }
            else
            {
                requireView().findViewById<LinearLayout>(R.id.layout_pubblica_vetrina).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.layout_tipopost).visibility = View.GONE
                requireView().findViewById<View>(R.id.divider46).setBackgroundColor(resources.getColor(R.color.colorGrayLight))
                requireView().findViewById<View>(R.id.divider47).visibility = View.GONE
            }

        }
        else {
            requireView().findViewById<LinearLayout>(R.id.layout_pubblica_vetrina).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.layout_tipopost).visibility = View.GONE
            requireView().findViewById<View>(R.id.divider46).setBackgroundColor(resources.getColor(R.color.colorGrayLight))
            requireView().findViewById<View>(R.id.divider47).visibility = View.GONE
            categoriaSelezionabile=false
            pubblicaComeIdScuola = "0"
            tipoPost = ""
            requireView().findViewById<ImageView>(R.id.image_view_tipo_post).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textView_tipo_post_sel).text = "Standard"
            requireView().findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isEnabled = false
            requireView().findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isClickable = false
            requireView().findViewById<Switch>(R.id.switch_pubblica_in_vetrina).isChecked = false
        }
        requireView().findViewById<TextView>(R.id.text_view_utente_aggiungi_post).text = item.nome
        // Closes the publish-as dialog after the name is shown.
        dialog.closeDialog()
    }


}
