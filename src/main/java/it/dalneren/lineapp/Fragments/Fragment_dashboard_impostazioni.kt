/*
 * Shows the dashboard settings dialog, where the user picks measurement units, toggles
 * notification kinds, edits the list of followed spots and changes the profile avatar. Unit taps
 * and switch changes store short code strings in fields, and the unit taps also update
 * MainActivity's unit suffixes at once. salva reads those fields later and posts them with
 * spotListSettings. getSettings is started when the view is created and hands the view to
 * GetSettingsCallback. The avatar path runs from setMediaDialog to a picker or camera intent, then
 * onActivityResult, then setImmagineProfilo. photoFile is shared between the camera launch and the
 * result, and spotListSettings between doClick, cancellaSpot and salva.
 */
package it.dalneren.lineapp.Fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.paris.extensions.style
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Adapter.SpotSeguitiSettingsAdapter
import it.dalneren.lineapp.Interfacce.CallBackListenerDashboard
import it.dalneren.lineapp.Interfacce.CallbackListenerCercaSpot
import it.dalneren.lineapp.MainActivity
import it.dalneren.lineapp.Model.ListaSettings
import it.dalneren.lineapp.Model.Spot
import it.dalneren.lineapp.Model.SpotSetting
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.CircleTransform
import it.dalneren.lineapp.UtilityClass.ImageCache
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * callBack.aggiornaSpotSeguiti is called when the close button is tapped and after a successful
 * avatar upload. Spots chosen in a search arrive through the CallbackListenerCercaSpot method
 * doClick.
 */
class Fragment_dashboard_impostazioni(var callBack: CallBackListenerDashboard) : DialogFragment(), CallbackListenerCercaSpot {

    /**
     * Rebuilt from spotListSettings on every add or remove. Reading it before the first assignment
     * throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: SpotSeguitiSettingsAdapter
    /**
     * Shadows Fragment's own context and is set in onAttach by a cast, so a host that is not an
     * AppCompatActivity throws ClassCastException there.
     */
    lateinit var context: AppCompatActivity
    var imageView : ImageView? = null
    /**
     * Assigned just before the camera intent starts and dereferenced with !! in the camera branch
     * of onActivityResult.
     */
    var photoFile : File? = null
    var settings : ListaSettings? = null
    /**
     * The followed spots in display order. doClick appends only entries not already present,
     * cancellaSpot removes them, and salva serialises them in this order.
     */
    var spotListSettings = mutableListOf<SpotSetting>()
    /**
     * Each of these fields holds the exact value salva sends. onde, temp and dist take "0" or "1",
     * vento takes "0", "1" or "2", and each notification field takes "0" when its switch is off
     * and "1" when it is on.
     */
    var onde  = ""
    var vento  = ""
    var temp  = ""
    var dist  = ""
    var postSpot  = ""
    var likeSpot  = ""
    var commentiPost = ""
    var likePost  = ""
    var userFollow  = ""
    var meteoSeguiti  = ""
    var meteoVicini  =""
    /**
     * Becomes true once the server answers the avatar upload with a success status.
     */
    private var avatarCambiato = false

    /**
     * Request codes that onActivityResult uses to tell the gallery pick apart from the camera. Any
     * OK result whose code is not IMAGEPICKCODE is handled as a camera capture.
     */
    private val IMAGEPICKCODE = 1000
    private val IMAGETAKECODE = 1002
    /**
     * Prefix for the camera temp file and for the uploaded part name, which becomes
     * "avatar_00_01.jpg".
     */
    private val FILENAME = "avatar_"

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context    as AppCompatActivity
    }

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    /**
     * Wires every control, loads the stored avatar and starts the settings download before
     * returning the inflated view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view =inflater.inflate(R.layout.fragment_dashboard_impostazioni, container, false)
        //RECYCLER VIEW SETTINGS
        val mLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        val recyclerView =view.findViewById<RecyclerView>(R.id.recycler_view_settings_spot_seguiti)
            recyclerView.layoutManager = mLayoutManager

        // Dismisses first and then asks the host to refresh its followed spots. Unsaved changes
        // are not sent on this path.
        view.findViewById<ImageButton>(R.id.image_view_fragment_dashboard_impostazioni_chiudi).setOnClickListener {
            dismiss()
            callBack.aggiornaSpotSeguiti()

        }

        view.findViewById<ImageButton>(R.id.image_view_profilo_dettaglio_avatar).setOnClickListener {
            setMediaDialog()
        }

        // Each segmented control follows one pattern: style the tapped item active, reset its
        // siblings, store the code and update the MainActivity unit suffix. The suffix changes
        // right away, even if salva is never pressed.
        view.findViewById<TextView>(R.id.onde_mt).setOnClickListener{
            view.findViewById<TextView>(R.id.onde_mt).style(R.style.SegControlItemActive)
            view.findViewById<TextView>(R.id.onde_ft).style(R.style.SegControlItem)
            onde = "0"
            MainActivity.umAltezza = " mt"
        }
        view.findViewById<TextView>(R.id.onde_ft).setOnClickListener{
            view.findViewById<TextView>(R.id.onde_mt).style(R.style.SegControlItem)
            view.findViewById<TextView>(R.id.onde_ft).style(R.style.SegControlItemActive)
            onde = "1"
            MainActivity.umAltezza = " ft"
        }

        // Wind has three options. Tapping mi/h, for example, leaves vento = "1" and the suffix "
        // mi/h".
        view.findViewById<TextView>(R.id.vento_km).setOnClickListener{
            view.findViewById<TextView>(R.id.vento_km).style(R.style.SegControlItemActive)
            view.findViewById<TextView>(R.id.vento_mi).style(R.style.SegControlItem)
            view.findViewById<TextView>(R.id.vento_kn).style(R.style.SegControlItem)
            vento = "0"
            MainActivity.umVelocita = " km/h"
        }
        view.findViewById<TextView>(R.id.vento_mi).setOnClickListener{
            view.findViewById<TextView>(R.id.vento_km).style(R.style.SegControlItem)
            view.findViewById<TextView>(R.id.vento_mi).style(R.style.SegControlItemActive)
            view.findViewById<TextView>(R.id.vento_kn).style(R.style.SegControlItem)
            vento = "1"
            MainActivity.umVelocita = " mi/h"
        }
        view.findViewById<TextView>(R.id.vento_kn).setOnClickListener{
            view.findViewById<TextView>(R.id.vento_km).style(R.style.SegControlItem)
            view.findViewById<TextView>(R.id.vento_mi).style(R.style.SegControlItem)
            view.findViewById<TextView>(R.id.vento_kn).style(R.style.SegControlItemActive)
            vento = "2"
            MainActivity.umVelocita = "kn"
        }

        view.findViewById<TextView>(R.id.temperatura_c).setOnClickListener{
            view.findViewById<TextView>(R.id.temperatura_c).style(R.style.SegControlItemActive)
            view.findViewById<TextView>(R.id.temperatura_f).style(R.style.SegControlItem)
            temp = "0"
            MainActivity.umTemperatura = " °C"
        }
        view.findViewById<TextView>(R.id.temperatura_f).setOnClickListener{
            view.findViewById<TextView>(R.id.temperatura_c).style(R.style.SegControlItem)
            view.findViewById<TextView>(R.id.temperatura_f).style(R.style.SegControlItemActive)
            temp = "1"
            MainActivity.umTemperatura = " °F"
        }

        view.findViewById<TextView>(R.id.distanza_km).setOnClickListener{
            view.findViewById<TextView>(R.id.distanza_km).style(R.style.SegControlItemActive)
            view.findViewById<TextView>(R.id.distanza_mi).style(R.style.SegControlItem)
            dist = "0"
            MainActivity.umDistanza = " km"
        }
        view.findViewById<TextView>(R.id.distanza_mi).setOnClickListener{
            view.findViewById<TextView>(R.id.distanza_km).style(R.style.SegControlItem)
            view.findViewById<TextView>(R.id.distanza_mi).style(R.style.SegControlItemActive)
            dist = "1"
            MainActivity.umDistanza = " mi"
        }

        // Each listener writes "0" and then overwrites it with "1" when checked. It fires only on
        // a state change, so a switch that is never toggled leaves its field as it was.
        view.findViewById<Switch>(R.id.switch_notifica_post_spot).setOnCheckedChangeListener { _, isChecked ->  postSpot = "0" ; if(isChecked){postSpot = "1"}
        }
        view.findViewById<Switch>(R.id.switch_notifica_like_spot).setOnCheckedChangeListener { _, isChecked -> likeSpot = "0" ;if(isChecked){likeSpot = "1"}
        }
        view.findViewById<Switch>(R.id.switch_notifica_commento_post).setOnCheckedChangeListener { _, isChecked -> commentiPost = "0" ;if(isChecked){commentiPost = "1"}
        }
        view.findViewById<Switch>(R.id.switch_notifica_like_post).setOnCheckedChangeListener { _, isChecked -> likePost = "0";if(isChecked){likePost = "1"}
        }
        view.findViewById<Switch>(R.id.switch_notifica_utente_segue).setOnCheckedChangeListener { _, isChecked -> userFollow = "0" ;if(isChecked){userFollow = "1"}
        }
        view.findViewById<Switch>(R.id.switch_notifica_meteo_seguiti).setOnCheckedChangeListener { _, isChecked -> meteoSeguiti = "0" ;if(isChecked){meteoSeguiti = "1"}
        }
        view.findViewById<Switch>(R.id.switch_notifica_meteo_vicini).setOnCheckedChangeListener { _, isChecked -> meteoVicini = "0" ;if(isChecked){meteoVicini = "1"}
        }

        // Sends the current fields and spot list to the server and does not close the dialog.
        view.findViewById<Button>(R.id.button_impostazioni_dash_salva).setOnClickListener {
            salva()

        }

        // Setting a listener again on the same avatar button replaces the earlier one. Both open
        // the media dialog.
        view.findViewById<ImageButton>(R.id.image_view_profilo_dettaglio_avatar).setOnClickListener {
            setMediaDialog()
        }

//***************************INSERISCE AVATAR PROFILO IN IMAGEVIEW************************************************
        val numeroBordo = if (AppPreferences.flag_coach == "1") 1 else 0
            // A null or blank avatar skips loading, so the layout's default image stays.
            if(!AppPreferences.avatar.isNullOrBlank()) {
                Picasso.get().load(AppPreferences.avatar)
                    .transform(CircleTransform(numeroBordo, 10f))
                    .into(view.findViewById<ImageView>(R.id.image_view_edit_profilo_avatar))
            }

        // The view is passed along because the fragment's own view is not yet attached while
        // onCreateView is still running.
        getSettings(view)

        return view
    }

    //******************************* MEDIA DIALOG ***********************************************************************

    private fun setMediaDialog() {
        // Bottom sheet offering camera, gallery or cancel. Each listener gets the sheet so it can
        // dismiss it after acting.
        val bottomSheetDialog = BottomSheetDialog(context, R.style.CustomBottomSheetDialogTheme)
        val dialogView = layoutInflater.inflate(R.layout.fragment_popup_scelta_logo_scuola, null)
        val photoPath: TextView = dialogView.findViewById(R.id.text_view_path_camera)
        val libraryPath: TextView = dialogView.findViewById(R.id.text_view_path_libreria)
        val cancel: TextView = dialogView.findViewById(R.id.text_view_annulla_scelta_media)

        photoPath.setOnClickListener(SetMediaDialogPhotoPathListener(bottomSheetDialog))

        libraryPath.setOnClickListener(SetMediaDialogLibraryPathListener(bottomSheetDialog))

        cancel.setOnClickListener(SetMediaDialogCancelListener(bottomSheetDialog))
        bottomSheetDialog.setContentView(dialogView)
        bottomSheetDialog.show()
    }
    //****************************** MEDIA DIALOG LISTENER*************
    inner class SetMediaDialogCancelListener(val bottomSheetDialog: BottomSheetDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            bottomSheetDialog.dismiss()
        }
    }
    inner class SetMediaDialogLibraryPathListener(val bottomSheetDialog: BottomSheetDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Asks for an image from external storage. resolveActivity guards
            // startActivityForResult against ActivityNotFoundException when no app can handle the
            // intent, and a toast is shown instead.
            val intentImage = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            if (intentImage.resolveActivity(context.packageManager) != null) {
                startActivityForResult(intentImage, IMAGEPICKCODE)
            } else {
                Toast.makeText(context, context.getString(R.string.cannot_open_camera), Toast.LENGTH_SHORT).show()
            }
            bottomSheetDialog.dismiss()
        }
    }
    inner class SetMediaDialogPhotoPathListener(val bottomSheetDialog: BottomSheetDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            val intentTake = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The file is created before any app is checked, so a temp file exists even when no
            // camera app is found.
            photoFile = getPhotoFile(FILENAME)
            // The authority must match a FileProvider declared for the app, otherwise
            // getUriForFile throws IllegalArgumentException.
            val fileProvider = FileProvider.getUriForFile(context, "it.dalneren.lineapp.Fragments.fileprovider", photoFile!!)
            // With EXTRA_OUTPUT the camera writes the full image into photoFile, which is why
            // onActivityResult reads the file and not the returned intent.
            intentTake.putExtra(MediaStore.EXTRA_OUTPUT, fileProvider)
            if (intentTake.resolveActivity(context.packageManager) != null) {
                startActivityForResult(intentTake, IMAGETAKECODE)
            } else {
                Toast.makeText(context, context.getString(R.string.cannot_open_camera), Toast.LENGTH_SHORT).show()
            }
            bottomSheetDialog.dismiss()
        }
    }
    /**
     * createTempFile inserts random digits between prefix and suffix, giving for example
     * avatar_123456.jpg in the app-specific Pictures folder. A null folder makes it fall back to
     * the system temp directory.
     */
    private fun getPhotoFile(fileName: String): File {
        val cartella = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(fileName, ".jpg", cartella)
    }
    /**
     * Uploads the avatar as a multipart form with uid, token, parametro = "immagine" and the JPEG
     * bytes as the file part.
     */
    private fun setImmagineProfilo(jpegBytes : ByteArray){
        val url = QueryUrl(TipoUrl.SETUTENTEIMMAGINE)
        val mHttpClient = OkHttpClient()

        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("uid", AppPreferences.uid)
            .addFormDataPart("token", AppPreferences.token)
        requestBody.addFormDataPart("parametro", "immagine")
        // The part's file name is always "avatar_00_01.jpg", whatever the temp file was called.
        requestBody.addFormDataPart("file",  FILENAME + "00_01.jpg", jpegBytes.toRequestBody("multipart/form-data".toMediaTypeOrNull()))

        val body = requestBody.build()
        val request = Request.Builder()
            .url(url.urlCompleto)
            .post(body)
            .build()
        // enqueue runs the call off the main thread, and both callbacks below run on an OkHttp
        // worker thread.
        mHttpClient.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                // string() reads the response body to the end and closes it.
                response.body?.string()
                if(response.isSuccessful) {
                    avatarCambiato = true
                    // Points the stored avatar at a path in the app cache directory instead of the
                    // remote image.
                    AppPreferences.avatar =
                        context.cacheDir.toString() + "/avatar_utente.jpeg"
                    callBack.aggiornaSpotSeguiti()
                    dismiss()
                }
            }

        })
    }
    //*************************** getSettings() *************************************************

    private fun getSettings(view: View){
        // The "location" value is added with an extra false flag, unlike uid and token. The built
        // body is then posted to the built URL.
        val url = QueryUrl(TipoUrl.GETDASHBOARDSETTINGS)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("location", MainActivity.location, false)
        val urlCompleto = url.urlCompleto
        val bodyCompleto = url.body
        val client = OkHttpClient()
        val body = bodyCompleto.toRequestBody()
        val request = Request.Builder()
            .method("POST", body = body)
            .url(urlCompleto)
            .build()
        // GetSettingsCallback receives this fragment and the freshly inflated view to work on once
        // the response arrives.
        client.newCall(request).enqueue(GetSettingsCallback(this, view))

    }
    //*************************** ELIMINA SPOT *******************************************************
    private fun cancellaSpot(spotSetting: SpotSetting) {
        spotListSettings.remove(spotSetting)
        adapter = SpotSeguitiSettingsAdapter(spotListSettings){this.setDialog(it)}
        // requireView throws IllegalStateException if the dialog's view has already been
        // destroyed.
        val recyclerView = requireView().findViewById(R.id.recycler_view_settings_spot_seguiti) as RecyclerView
        recyclerView.adapter = adapter
        adapter.notifyDataSetChanged()

    }
    //*************************** ELIMINA SPOT DIALOG  **********************************************
    fun setDialog(spotSetting: SpotSetting){
        val ctx = getContext()!!
        val builder = AlertDialog.Builder(ctx)
        val view = layoutInflater.inflate(R.layout.fragment_dialog_custom, null)
        builder.setView(view)

        val dialog = builder.create()
        dialog.show()
        // Making the window background transparent lets the custom layout's own background and
        // shape show.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val titolo = view.findViewById<TextView>(R.id.textView_titolo_dialog)
        titolo.text = context.getString(R.string.delete_spot)

        val msg = view.findViewById<TextView>(R.id.text_view_msg_dialog)
        msg.text = context.getString(R.string.delete_spot_confirm)

        view.findViewById<Button>(R.id.button_cancel_dialog).setOnClickListener(SetDialogCancelListener(dialog))

        // Confirming removes the spot and closes the dialog. Cancel only closes it, through
        // SetDialogCancelListener.
        view.findViewById<Button>(R.id.button_confirm_dialog).setOnClickListener {
            cancellaSpot(spotSetting)
            dialog.dismiss()
        }
    }

    //*************************** SALVA SETTINGS ****************************************************

    fun salva(){

        val url = QueryUrl(TipoUrl.SETDASHBOARDSETTINGS)
        // The settings object is built by string interpolation. With onde = "1" and vento = "2" it
        // begins {"onde" : "1","vento" : "2", and every value is quoted as a string.
        var settings = "{\"onde\" : \"$onde\"" +
                ",\"vento\" : \"$vento\"" +
                ",\"temp\" : \"$temp\"" +
                ",\"dist\" : \"$dist\"" +
                ",\"post_spot\" : \"$postSpot\"" +
                ",\"like_spot\" : \"$likeSpot\"" +
                ",\"commenti_post\" : \"$commentiPost\"" +
                ",\"like_post\" : \"$likePost\"" +
                ",\"user_follow\" : \"$userFollow\"" +
                ",\"meteo_seguiti\" : \"$meteoSeguiti\"" +
                ",\"meteo_vicini\" : \"$meteoVicini\"}"
        // Each spot is followed by ", ". For spots A and B the loop yields {…A…}, {…B…}, and
        // dropLast(2) trims the final separator. An empty list gives the range 0..-1, so the loop
        // never runs and "" is sent.
        var spots = ""
        for(i in 0 .. spotListSettings.size -1){
            val s = spotListSettings[i]
            spots = spots + "{\"nome_spot\" : \"" + s.nome_spot + "\", \"id_spot\" : \"" + s.id_spot + "\"}, "
        }
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("settings", settings, false)
        // The spots string is added with two extra flags, where settings is added with only one.
        url.addParam("spots", spots.dropLast(2), false, true)
        val client = OkHttpClient()
        val body = url.body.toRequestBody()
        val request = Request.Builder()
            .method("POST", body = body)
            .url(url.urlCompleto)
            .build()
        // SalvaCallback receives the fragment to handle the server's reply.
        client.newCall(request).enqueue(SalvaCallback(this))
    }

    //*************************** CALL BACK CERCA SPOT **********************************

    override fun doClick(spot: Spot) {
            // indexOf compares entries with SpotSetting's equals against a new instance built from
            // the spot's name and id. A match shows the "already selected" toast instead of adding
            // a duplicate.
            val i = spotListSettings.indexOf(SpotSetting(spot.nome, spot.id))
            if (i < 0) {
                spotListSettings.add(SpotSetting(spot.nome, spot.id))
                adapter = SpotSeguitiSettingsAdapter(spotListSettings){this.setDialog(it)}
                val recyclerView =
                    requireView().findViewById(R.id.recycler_view_settings_spot_seguiti) as RecyclerView
                recyclerView.adapter = adapter
                adapter.notifyDataSetChanged()
            } else {
                Toast.makeText(
                    context,
                    context.getString(R.string.spot_already_selected),
                    Toast.LENGTH_SHORT
                ).show()
            }

    }
    //******************* onActivityResult()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that are not OK, such as a cancelled picker or camera, go to the superclass
        // untouched.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == IMAGEPICKCODE){
                val numeroBordo = if (AppPreferences.flag_coach == "1") 1 else 0
                // The picked content URI is drawn into the avatar view through the circle
                // transform. Only after Picasso succeeds is the drawn bitmap read back.
                Picasso.get().load(data?.data)
                    .transform(CircleTransform(numeroBordo, 10f))
                    .into(requireView().findViewById<ImageView>(R.id.image_view_edit_profilo_avatar), object : com.squareup.picasso.Callback {
                        override fun onSuccess() {
                            // The bitmap read here is the transformed one held by the ImageView,
                            // so the cached and uploaded image is the circular version.
                            val drawable    = requireView().findViewById<ImageView>(R.id.image_view_edit_profilo_avatar).drawable  as BitmapDrawable
                            val avatarBitmap = drawable.bitmap
                            val baos = ByteArrayOutputStream()
                            // JPEG quality 50 out of 100 keeps the upload small. The same bitmap
                            // is also stored in ImageCache under "avatar_utente" before uploading.
                            avatarBitmap.compress(Bitmap.CompressFormat.JPEG,50, baos)
                            val imageCache = ImageCache.getInstance()
                            imageCache.saveBitmapToCahche("avatar_utente", avatarBitmap)
                            setImmagineProfilo(baos.toByteArray())
                        }

                        override fun onError(e: Exception?) {

                        }
                    })
            }else{
                val path = "file://${photoFile!!.absolutePath}"
                val numeroBordo = if (AppPreferences.flag_coach == "1") 1 else 0
                Picasso.get().load(path)
                    .transform(CircleTransform(numeroBordo,10f))
                    .into(requireView().findViewById<ImageView>(R.id.image_view_edit_profilo_avatar), object : com.squareup.picasso.Callback {
                        override fun onSuccess() {
                            val drawable    = requireView().findViewById<ImageView>(R.id.image_view_edit_profilo_avatar).drawable  as BitmapDrawable
                            val avatarBitmap = drawable.bitmap
                            val baos = ByteArrayOutputStream()
                            avatarBitmap.compress(Bitmap.CompressFormat.JPEG,50, baos)
                            val imageCache = ImageCache.getInstance()
                            imageCache.saveBitmapToCahche("avatar_utente", avatarBitmap)
                            setImmagineProfilo(baos.toByteArray())
                        }

                        override fun onError(e: Exception?) {

                        }
                    })
            }
        }else {
            super.onActivityResult(requestCode, resultCode, data)
        }

    }
}
