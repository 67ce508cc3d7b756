/*
 * Lets the user view one certificate or, in edit mode, set its type, name and picture and then
 * save or delete it. onCreateView fills the form from brevetto and wires the buttons. The picture
 * comes from the gallery through pickImage or from the camera through takeImage, and the result
 * ends up in photoFile. salvaBrevetto and eliminaBrevetto each build a request and send it through
 * invia. SalvaBrevettoCallback then reports to brevettoSalvato, which either refreshes elenco and
 * closes or shows an error.
 */
package it.dalneren.lineapp.Fragments

import android.app.Activity.RESULT_OK
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment

import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Model.Brevetto
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import java.io.File
import java.io.FileOutputStream

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * One certificate of a coach: its type, name and picture. Without edit it is only shown; with
 * edit a new one (brevetto null) is stored with setbrevetto, an existing one is changed with
 * modbrevetto or deleted with delbrevetto. The picture is picked with LogoSceltaClickListener.
 * After a change the list in elenco is asked again.
 */
class Fragment_brevetti_dettaglio(var brevetto: Brevetto?, var edit: Boolean, var elenco: Fragment_brevetti) : DialogFragment() {

    /**
     * Set in onAttach; every Toast, dialog, adapter and file path below uses it, so none of them
     * can run before attach.
     */
    lateinit var context: AppCompatActivity
    /**
     * The picture chosen on this screen, not yet sent; null keeps the stored one.
     */
    var photoFile: File? = null
    /**
     * Prefix of both the camera temp file and the cached copy of a gallery pick.
     */
    val FILENAME = "brevetto_"
    /**
     * Request codes that let onActivityResult tell a gallery pick from a camera shot.
     */
    val IMAGEPICKCODE: Int = 1000
    val IMAGETAKECODE: Int = 1002

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context as AppCompatActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_brevetti_dettaglio, container, false)
        rootView.findViewById<ImageButton>(R.id.image_button_chiudi_brevetto).setOnClickListener { dismiss() }

        val spinner = rootView.findViewById<Spinner>(R.id.spinner_tipo_brevetto)
        // The types come from the brevetti_tipi string array; spinner position p maps to
        // tipo_brevetto p + 1, both here and in salvaBrevetto.
        spinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
            context.resources.getStringArray(R.array.brevetti_tipi))
        val nome = rootView.findViewById<EditText>(R.id.edit_text_nome_brevetto)
        val immagine = rootView.findViewById<ImageView>(R.id.image_view_brevetto)

        brevetto?.let {
            // tipo_brevetto "1".."6" is the position + 1 in brevetti_tipi.
            val tipo = it.tipo_brevetto?.toIntOrNull() ?: 1
            // A missing or non-numeric type falls back to 1. A value outside 1..count leaves the
            // spinner on its first entry; for example, tipo 9 with six entries is ignored.
            if (tipo in 1..spinner.adapter.count) spinner.setSelection(tipo - 1)
            nome.setText(it.nome_brevetto)
            // A blank file URL leaves the layout's own image in place.
            if (!it.file.isNullOrBlank()) Picasso.get().load(it.file).into(immagine)
        }
        // The !! follows the null check in the same expression; a stored certificate shows its
        // name as the title.
        rootView.findViewById<TextView>(R.id.text_view_titolo_brevetto_dettaglio).text =
            if (brevetto == null) context.getString(R.string.brevetti_nuovo) else brevetto!!.nome_brevetto

        val salva = rootView.findViewById<Button>(R.id.button_salva_brevetto)
        val elimina = rootView.findViewById<Button>(R.id.button_elimina_brevetto)
        if (edit) {
            // The picture and the change-image label get a click listener only in edit mode; in
            // view mode tapping them does nothing.
            immagine.setOnClickListener(LogoSceltaClickListener(this))
            rootView.findViewById<TextView>(R.id.text_view_cambia_immagine_brevetto).setOnClickListener(LogoSceltaClickListener(this))
            salva.setOnClickListener { salvaBrevetto() }
            // eliminaBrevetto dereferences brevetto with !!, so the delete button is hidden for a
            // new certificate.
            elimina.visibility = if (brevetto == null) View.GONE else View.VISIBLE
            elimina.setOnClickListener { confermaElimina() }
        } else {
            // View mode disables the inputs instead of hiding them, so their values stay readable.
            spinner.isEnabled = false
            nome.isEnabled = false
            rootView.findViewById<TextView>(R.id.text_view_cambia_immagine_brevetto).visibility = View.GONE
            salva.visibility = View.GONE
            elimina.visibility = View.GONE
        }
        return rootView
    }

    /**
     * Any tipo other than TipoFile.IMMAGINE does nothing; the pick comes back to onActivityResult
     * under IMAGEPICKCODE.
     */
    fun pickImage(tipo: TipoFile) {
        if (tipo == TipoFile.IMMAGINE) {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            avvia(intent, IMAGEPICKCODE)
        }
    }

    fun takeImage(tipo: TipoFile) {
        if (tipo == TipoFile.IMMAGINE) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The temp file is created in the app's pictures directory before the camera starts,
            // and photoFile points at it from here on; the camera writes into it through the
            // content URI.
            photoFile = File.createTempFile(FILENAME, ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
            // The authority string has to match a FileProvider the app declares; otherwise
            // getUriForFile throws IllegalArgumentException.
            val fileProvider = FileProvider.getUriForFile(context, "it.dalneren.lineapp.Fragments.fileprovider", photoFile!!)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileProvider)
            avvia(intent, IMAGETAKECODE)
        }
    }

    /**
     * If no app can handle the intent, the user gets a Toast instead of a crash; the
     * cannot_open_camera text is used for both the camera and the gallery.
     */
    private fun avvia(intent: Intent, requestCode: Int) {
        try {
            startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, context.getString(R.string.cannot_open_camera), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results go to super and leave the image view as it was.
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        if (requestCode == IMAGEPICKCODE) {
            // A pick result without a URI is ignored.
            val uri = data?.data ?: return
            // The picked picture is copied, so it can be sent later as a file.
            val file = File(context.cacheDir, FILENAME + "scelto.jpg")
            // Every gallery pick overwrites the same file in the cache directory, so at most one
            // picked copy exists at a time.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(file).use { output -> input.copyTo(output) }
            }
            photoFile = file
        }
        // For a camera shot, photoFile was already set in takeImage, so this step shows that
        // picture too.
        photoFile?.let {
            Picasso.get().load(it).into(requireView().findViewById<ImageView>(R.id.image_view_brevetto))
        }
    }

    /**
     * setbrevetto for a new certificate, modbrevetto (with id_brevetto) for an existing one; the
     * picture goes along only when one was chosen here.
     */
    private fun salvaBrevetto() {
        // A blank name stops the save before any request is built.
        val nome = requireView().findViewById<EditText>(R.id.edit_text_nome_brevetto).text.toString()
        if (nome.isBlank()) {
            Toast.makeText(context, context.getString(R.string.brevetti_nome_vuoto), Toast.LENGTH_SHORT).show()
            return
        }
        // Turns the spinner position back into the 1-based tipo_brevetto; for example, the third
        // entry (position 2) is sent as 3.
        val tipo = requireView().findViewById<Spinner>(R.id.spinner_tipo_brevetto).selectedItemPosition + 1
        val query = QueryUrl(if (brevetto == null) TipoUrl.SETBREVETTO else TipoUrl.MODBREVETTO)
        // Multipart, unlike the other requests here, because the form may carry the picture file.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("uid", AppPreferences.uid)
            .addFormDataPart("token", AppPreferences.token)
            .addFormDataPart("tipo_brevetto", tipo.toString())
            .addFormDataPart("nome_brevetto", nome)
        // Only an existing certificate sends id_brevetto, together with the MODBREVETTO endpoint
        // chosen above.
        brevetto?.let { body.addFormDataPart("id_brevetto", it.id_brevetto) }
        photoFile?.let {
            // parametro is sent as immagine. The file part keeps the local name, for example
            // brevetto_scelto.jpg after a gallery pick.
            body.addFormDataPart("parametro", "immagine")
                .addFormDataPart("file", it.name, it.asRequestBody("multipart/form-data".toMediaTypeOrNull()))
        }
        invia(Request.Builder().url(query.urlCompleto).post(body.build()).build())
    }

    private fun confermaElimina() {
        // Deletion needs confirmation; the cancel button just closes the alert.
        AlertDialog.Builder(context)
            .setMessage(context.getString(R.string.brevetti_conferma_elimina))
            .setPositiveButton(context.getString(R.string.brevetti_elimina)) { _, _ -> eliminaBrevetto() }
            .setNegativeButton(context.getString(R.string.profilo_annulla), null)
            .show()
    }

    private fun eliminaBrevetto() {
        // Sent as plain form parameters, not multipart, with only the credentials and id_brevetto.
        val query = QueryUrl(TipoUrl.DELBREVETTI)
        query.addParam("uid", AppPreferences.uid)
        query.addParam("token", AppPreferences.token)
        // Reachable only from the delete button, which is hidden when brevetto is null.
        query.addParam("id_brevetto", brevetto!!.id_brevetto)
        invia(Request.Builder().method("POST", query.body.toRequestBody()).url(query.urlCompleto).build())
    }

    private fun invia(request: Request) {
        // One progress bar serves both save and delete, and brevettoSalvato hides it again;
        // requireView throws if the view is already gone.
        requireView().findViewById<ProgressBar>(R.id.progress_bar_brevetto).visibility = View.VISIBLE
        OkHttpClient().newCall(request).enqueue(SalvaBrevettoCallback(this))
    }

    /**
     * Runs on the main thread with the server's esito (null when nothing came back): on "1" the
     * list is reloaded and this screen closes.
     */
    fun brevettoSalvato(esito: String?) {
        // The safe call covers a reply that arrives after the dialog's view was destroyed.
        view?.findViewById<ProgressBar>(R.id.progress_bar_brevetto)?.visibility = View.GONE
        // Any other esito, null included, keeps the screen open with an error toast so the user
        // can try again.
        if (esito == "1") {
            // The list behind this dialog is reloaded first, then this dialog closes.
            elenco.getBrevetti()
            dismiss()
        } else {
            Toast.makeText(context, context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
        }
    }

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }
}
