/*
 * Shows one board post in a dialog with its comments, and lets the user like the post, add, edit
 * or delete a comment, and pick a school to publish as. onCreateView fills the header, media
 * preview and list from the constructor's commenti and postCorrente, then wires the buttons. The
 * send button picks inviaCommento or modificaCommento from the operazione field. Each server
 * action posts a QueryUrl carrying uid and token through OkHttp asynchronously and hands the reply
 * to a callback object given this fragment. apriPopUp sets commentoCorrente before any edit or
 * delete, and doClikc sets pubblicaComeIdScuola.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import it.dalneren.lineapp.Adapter.CommentoAdapter
import it.dalneren.lineapp.Interfacce.CallBackListenerAdd
import it.dalneren.lineapp.Interfacce.CallBackListenerSelezioneTipoPubblicazione
import it.dalneren.lineapp.Interfacce.CommentoClickListener
import it.dalneren.lineapp.Model.Bacheca
import it.dalneren.lineapp.Model.Commenti
import it.dalneren.lineapp.Model.Commento
import it.dalneren.lineapp.Model.GetCommentiPostResponse
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.Apri
import it.dalneren.lineapp.UtilityClass.CallBackListenerAddPost
import it.dalneren.lineapp.UtilityClass.CircleTransform
import it.dalneren.lineapp.UtilityClass.CustomDialog
import it.dalneren.lineapp.UtilityClass.DownloadImage
import it.dalneren.lineapp.UtilityClass.PubblicaCome
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.TimeZone

/**
 * commenti.bacheca must hold at least one entry, since bacheca[0] is read as the post throughout.
 * postCorrente is effectively required as well: when it is null, the media branch in onCreateView
 * is taken and its qty_files!! throws.
 */
class Fragment_commento_generico(var commenti:Commenti, var postCorrente: Bacheca?, private var callBack: CallBackListenerAddPost?) : DialogFragment(),CommentoClickListener,CallBackListenerAdd,CallBackListenerSelezioneTipoPubblicazione,
    CallBackListenerAddPost {


/**
 * Redraws the like icon and the two counters from the post it receives, then reloads the comments.
 * It then forwards the post to this fragment's own callBack so the caller also sees the change.
 * The bacheca argument must not be null, and postCorrente is left unchanged.
 */
override fun onDataReceived(bacheca: Bacheca?) {
    if (bacheca!!.flag_like_utente==1) {
        requireView().findViewById<ImageButton>(R.id.image_view_icona_like).setImageResource(R.drawable.shaka_post_sel)
    }
    else {
        requireView().findViewById<ImageButton>(R.id.image_view_icona_like).setImageResource(R.drawable.shaka_post)
    }

    requireView().findViewById<TextView>(R.id.text_view_numero_commenti).setText(bacheca.numero_commenti.toString())
    requireView().findViewById<TextView>(R.id.text_view_numero_like).setText(bacheca.count_like)

    caricaCommenti()

    callBack?.onDataReceived(bacheca)
}

    /**
     * Replaces the shown comments with the server's list. A network failure is only logged, and a
     * result_code of zero or less, or an answer that is not JSON, only prints result_text.
     */
    internal fun caricaCommenti() {
        val tz = TimeZone.getDefault()
        // The offset in force now is in milliseconds and includes daylight saving, and Int division truncates
        // toward zero. So UTC+5:30 gives 19800000 / 3600000 = 5, and UTC-3:30 gives -3. Half-hour
        // zones lose their minutes.
        var tz_offset:Int = tz.getOffset(System.currentTimeMillis())/(1000*60*60)

        val url = QueryUrl(TipoUrl.GETCOMMENTIPOSTBACHECASPOT)
        url.addParam("uid",AppPreferences.uid)
        url.addParam("token",AppPreferences.token)
        // An empty commenti.bacheca list throws here before any request is made.
        url.addParam("id_post",commenti.bacheca[0].id)
        url.addParam("fuso_orario",tz_offset.toString())

        val client = OkHttpClient()
        val body = url.body.toRequestBody()
        val request = Request.Builder()
            .method("POST", body)
            .url(url.urlCompleto)
            .build()


        // OkHttp runs these callbacks on a background thread, so the UI update is posted with
        // runOnUiThread. If the fragment has been detached, activity is null and the result is
        // silently dropped.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string()
                val risposta = try { Gson().fromJson(body, GetCommentiPostResponse::class.java) } catch (e: Exception) { null }

                this@Fragment_commento_generico.activity?.runOnUiThread(java.lang.Runnable {
                    if (risposta != null && risposta.result_code > 0) {
                        // asReversed gives a reversed view of the server list, the same ordering
                        // onCreateView applies to the first list, so the comments keep their
                        // display order after a reload.
                        commenti.commenti = risposta.commenti.asReversed()
                        adapter.update(commenti.commenti)
                    } else {
                        print(risposta?.result_text)
                    }
                })
            }
        })
    }


    /**
     * Set in onAttach by casting the host. A host that is not an AppCompatActivity makes that cast
     * throw.
     */
    lateinit var context: AppCompatActivity
    lateinit var dialog:CustomDialog

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context as AppCompatActivity
    }

    override fun getTheme(): Int {
        return R.style.DialogTheme
    }

    /**
     * Assigned only in apriPopUp. cancellaCommento and modificaCommento read it, so calling either
     * before a comment's popup has opened throws UninitializedPropertyAccessException.
     */
    lateinit var commentoCorrente:Commento
    /**
     * Either "inserimento" or "modifica". The send button reads it to choose between creating and
     * editing, then sets it back to "inserimento".
     */
    var operazione = "inserimento"
    lateinit var adapter: CommentoAdapter
    /**
     * "0" means publishing as the user rather than a school. doClikc overwrites it with the chosen
     * school id.
     */
    var pubblicaComeIdScuola="0"
    /**
     * Opens a bottom sheet of actions for the tapped comment. Delete is handed to
     * ApriPopUpListener along with the sheet. Edit switches to edit mode, and cancel only clears
     * the input.
     */
    override fun apriPopUp(commento: Commento) {
        commentoCorrente = commento

        // Creare l'oggetto Dialog
            val bottomSheetDialog = BottomSheetDialog(this.context!!, R.style.CustomBottomSheetDialogTheme)
        val view = layoutInflater.inflate(R.layout.fragment_popup_azioni_commento,null)
        val cancella = view.findViewById<TextView>(R.id.text_view_cancella_commento)


        val modifica = view.findViewById<TextView>(R.id.text_view_modifica_commento)

        val annulla = view.findViewById<TextView>(R.id.text_view_annulla_commento)

        cancella.setOnClickListener(
             ApriPopUpListener(this, bottomSheetDialog)
        )

        // Nothing is sent yet. The text is prefilled and the send and cancel buttons are shown, so
        // the next send press goes to modificaCommento because operazione is "modifica".
        modifica.setOnClickListener{
            operazione="modifica"

            requireView().findViewById<ImageButton>(R.id.button_invia_commento_generico).visibility=View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.button_annulla_commento_generico).visibility=View.VISIBLE
            requireView().findViewById<EditText>(R.id.edit_text_testo_commento_generale).setText(commentoCorrente.testo)

            bottomSheetDialog.dismiss()
        }

        annulla.setOnClickListener{
            requireView().findViewById<EditText>(R.id.edit_text_testo_commento_generale).text.clear()
            requireView().findViewById<EditText>(R.id.edit_text_testo_commento_generale).clearFocus()
            bottomSheetDialog.dismiss()
        }

            bottomSheetDialog.setContentView(view)
            bottomSheetDialog.show()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {


        val view = inflater.inflate(R.layout.fragment_commento_generico, container,false)
        dialog = CustomDialog(this.context!!,this)
        // A null postCorrente makes the school id count as blank, so the header falls back to the
        // user's name.
        if (postCorrente?.pubblicacome_id_scuola.isNullOrBlank()) {
            view.findViewById<TextView>(R.id.text_view_intestazione_commenti).setText("post di ${commenti.bacheca[0].nominativo_utente}")
        }
        else
        {
            view.findViewById<TextView>(R.id.text_view_intestazione_commenti).setText("post di ${commenti.bacheca[0].nome_scuola}")
        }
        view.findViewById<TextView>(R.id.text_view_testo_post).setText(commenti.bacheca[0].testo)


        // Only the liked state is set here. Otherwise the layout's default icon stays.
        if (postCorrente?.flag_like_utente==1) {
            view.findViewById<ImageButton>(R.id.image_view_icona_like).setImageResource(R.drawable.shaka_post_sel)
        }

        view.findViewById<TextView>(R.id.text_view_numero_like).setText(postCorrente?.count_like)
        view.findViewById<TextView>(R.id.text_view_numero_commenti).setText(postCorrente?.numero_commenti.toString())


        // The adapter is built over this reversed view. Later reloads replace the list through
        // adapter.update.
        commenti.commenti = commenti.commenti.asReversed()

        adapter = CommentoAdapter(commenti.commenti,this,false)

        val recycler = view.findViewById<RecyclerView>(R.id.recycler_view_commenti_generale)
        recycler.setHasFixedSize(true)
        recycler.suppressLayout(true)
        recycler.layoutManager = LinearLayoutManager(this.context)
        recycler.adapter = adapter


        // These flags and colour apply to the host activity's window, not to the dialog, so they
        // remain after the dialog closes.
        val window = this.context!!.window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.setStatusBarColor(ContextCompat.getColor(this.context!!,R.color.colorPrimaryLight))

        // Any tipo_post other than "testo" shows a preview, and so does a null postCorrente.
        // Videos use thumb_video and show the play icon, and every other type uses thumb.
        if (postCorrente?.tipo_post!="testo") {

            var file = postCorrente?.thumb
            if (postCorrente?.tipo_post=="video") {
                file = postCorrente?.thumb_video
                view.findViewById<ImageView>(R.id.image_view_icona_play_commento_generico).setVisibility(View.VISIBLE)
            }

            val imageView = view.findViewById<ImageView>(R.id.image_view_immagine_commento_generico)
            val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar_commento_generico)
            DownloadImage(imageView,progressBar).execute(file)

            // The image counter appears only for two or more files, for example qty_files 3 shows
            // "3". A null qty_files throws.
            if (postCorrente?.qty_files!!>1) {
                view.findViewById<ImageView>(R.id.image_view_icona_numero_immagini_commento_generico).setVisibility(View.VISIBLE)
                view.findViewById<TextView>(R.id.text_view_numero_immagini_commento_generico).setText(postCorrente?.qty_files.toString())
                view.findViewById<TextView>(R.id.text_view_numero_immagini_commento_generico).setVisibility(View.VISIBLE)
            }
            else
            {
                view.findViewById<ImageView>(R.id.image_view_icona_numero_immagini_commento_generico).setVisibility(View.GONE)
                view.findViewById<TextView>(R.id.text_view_numero_immagini_commento_generico).setVisibility(View.GONE)
            }
        }
        else
        {
            view.findViewById<ProgressBar>(R.id.progress_bar_commento_generico).setVisibility(View.GONE)
            view.findViewById<ConstraintLayout>(R.id.relative_layout_immagine_commento_generico).setVisibility(View.GONE)
        }

        view.findViewById<ImageView>(R.id.image_view_immagine_commento_generico).setOnClickListener{
            Fragment_dettaglio_spot_mostra_immagine_gallery(postCorrente!!, null,this,null,postCorrente?.video).show(this.context!!.supportFragmentManager,"signature")
        }

        // The avatar is loaded only when one is stored. flag_coach "1" becomes 1 for
        // CircleTransform, and any other value becomes 0.
        if (AppPreferences.avatar != null && AppPreferences.avatar != "") {
            var flag_coach = 0
            if (AppPreferences.flag_coach=="1") {
                flag_coach = 1
            }

            val imageLoader = Picasso.get().load(AppPreferences.avatar).transform(CircleTransform(flag_coach,10f))

            imageLoader.into(view.findViewById<ImageView>(R.id.image_view_immagine_utente_commento_generale))
        }




        // The caller is given postCorrente before the host's back stack is popped, so it can
        // refresh its copy of the post.
        view.findViewById<ImageButton>(R.id.image_view_back_commenti).setOnClickListener{
            if (callBack!=null) {
                callBack?.onDataReceived(postCorrente!!)
            }
            context.supportFragmentManager.popBackStack()
        }



        view.findViewById<ImageButton>(R.id.image_view_icona_like).setOnClickListener{
            impostaLike(commenti.bacheca[0],view)
        }


        // Without a school id the publish-as button is hidden, and the avatar tap below does
        // nothing.
        if (AppPreferences.id_scuola=="") {
            view.findViewById<ImageButton>(R.id.image_btn_pubblica_come).visibility=View.GONE
        }

        view.findViewById<ImageView>(R.id.image_view_immagine_utente_commento_generale).setOnClickListener{
            if (AppPreferences.id_scuola!="") {
                dialog.openDialog()
            }
        }

        view.findViewById<TextView>(R.id.text_view_numero_like).setOnClickListener{
            Apri(this.context!!).like(4,postCorrente?.id!!)
        }

        view.findViewById<EditText>(R.id.edit_text_testo_commento_generale).clearFocus()
        view.findViewById<EditText>(R.id.edit_text_testo_commento_generale).onFocusChangeListener = CommentoFocusListener(view)
        // Leaves edit mode completely: it clears the input, hides both buttons, resets operazione
        // and closes the keyboard.
        view.findViewById<ImageButton>(R.id.button_annulla_commento_generico).setOnClickListener{
            view.findViewById<EditText>(R.id.edit_text_testo_commento_generale).clearFocus()
            view.findViewById<EditText>(R.id.edit_text_testo_commento_generale).text.clear()
            view.findViewById<ImageButton>(R.id.button_invia_commento_generico).visibility = View.GONE
            view.findViewById<ImageButton>(R.id.button_annulla_commento_generico).visibility = View.GONE
            operazione="inserimento"
            hideKeyboard(it)
        }

        view.findViewById<ImageButton>(R.id.button_invia_commento_generico).setOnClickListener{

            // In insert mode pubblicaComeIdScuola is sent as is, including "0".
            if (operazione=="inserimento") {
                inviaCommento(commenti.bacheca[0],view,pubblicaComeIdScuola)
            }
            else
            {
                // in modifica la scuola "0" viene inviata come "null"
                var pubblicaCome="null"
                if (pubblicaComeIdScuola!="0") {
                    pubblicaCome=pubblicaComeIdScuola
                }
                modificaCommento(view,pubblicaCome)
            }
            // The reset happens as soon as the request is queued, not when the server answers. An
            // edit that fails on the server therefore still leaves the screen in insert mode.
            operazione="inserimento"
        }
        return view
    }

    /**
     * Any view attached to the window works, since only its window token is used.
     */
    internal fun hideKeyboard(view: View) {
        val imm = view.context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }


    private fun inviaCommento(bacheca: Bacheca,view: View,id_scuola:String) {

        // InviaCommentoRunnable is posted to the main thread before the request is built. The same
        // handler goes to InviaCommentoCallback, which lets the reply be handled back on the main
        // thread.
        val handler = Handler(Looper.getMainLooper())
        handler.post(InviaCommentoRunnable(view))

        val tz = TimeZone.getDefault()
        // This is the same whole-hour offset computed in caricaCommenti, truncated toward zero.
        var tz_offset:Int = tz.getOffset(System.currentTimeMillis())/(1000*60*60)


        val url = QueryUrl(TipoUrl.SETCOMMENTOPOSTBACHECA)
        url.addParam("uid",AppPreferences.uid)
        url.addParam("token",AppPreferences.token)
        url.addParam("id_post",bacheca.id,false)
        url.addParam("pubblicacome_id_scuola",id_scuola)
        url.addParam("fuso_orario",tz_offset.toString())
        // The text is read when the button is pressed. There is no emptiness check here, so an
        // empty box is sent as it is.
        url.addParam("commento",view.findViewById<EditText>(R.id.edit_text_testo_commento_generale).text.toString())




        val okHttpClient = OkHttpClient()
        val body = url.body.toRequestBody()
        val request = Request.Builder()
            .method("POST", body)
            .url(url.urlCompleto)
            .build()

        okHttpClient.newCall(request).enqueue(InviaCommentoCallback(this, handler,view))
    }



    /**
     * Toggles the like based on postCorrente: flag_like_utente 1 sends like=false, and 0 or null
     * sends like=true. postCorrente is not changed here. The callback receives the view and the
     * post so it can update them.
     */
    private fun impostaLike(bacheca: Bacheca,view: View) {
        var mettiLike ="true"

        if (postCorrente?.flag_like_utente==1) {
            mettiLike="false"
        }
        val url = QueryUrl(TipoUrl.SETLIKEPOSTBACHECA)
        url.addParam("uid",AppPreferences.uid)
        url.addParam("token",AppPreferences.token)
        url.addParam("id_post",bacheca.id)
        url.addParam("like",mettiLike,false)

        val okHttpClient = OkHttpClient()
        val body = url.body.toRequestBody()
        val request = Request.Builder()
            .method("POST", body)
            .url(url.urlCompleto)
            .build()

        okHttpClient.newCall(request).enqueue(ImpostaLikePostPrevisioneCallback(this, view,bacheca))
    }





    /**
     * Deletes the comment held in commentoCorrente, which the popup must have set first. The
     * result is handled by CancellaCommentoPostPrevisioneCallback.
     */
    fun cancellaCommento() {

        val tz = TimeZone.getDefault()
        var tz_offset:Int = tz.getOffset(System.currentTimeMillis())/(1000*60*60)

        val url = QueryUrl(TipoUrl.CANCELLAPOSTBACHECA)
        url.addParam("uid",AppPreferences.uid)
        url.addParam("token",AppPreferences.token)
        url.addParam("id_commento",commentoCorrente.id_comments,false)
        url.addParam("fuso_orario",tz_offset.toString())

        val okHttpClient = OkHttpClient()
        val body = url.body.toRequestBody()
        val request = Request.Builder()
            .method("POST", body)
            .url(url.urlCompleto)
            .build()
        okHttpClient.newCall(request).enqueue(CancellaCommentoPostPrevisioneCallback(this))
    }



    /**
     * Sends the input's current text as the new text of commentoCorrente. id_scuola arrives
     * already mapped, with "0" turned into "null" by the send button.
     */
    fun modificaCommento(view: View,id_scuola:String) {



        val tz = TimeZone.getDefault()
        var tz_offset:Int = tz.getOffset(System.currentTimeMillis())/(1000*60*60)


        val url = QueryUrl(TipoUrl.MODIFICAPOSTBACHECA)
        url.addParam("uid",AppPreferences.uid)
        url.addParam("token",AppPreferences.token)
        url.addParam("id_commento",commentoCorrente.id_comments,false)
        url.addParam("fuso_orario",tz_offset.toString())
        url.addParam("commento",view.findViewById<EditText>(R.id.edit_text_testo_commento_generale).text.toString())
        url.addParam("pubblicacome_id_scuola",id_scuola,false)

        val okHttpClient = OkHttpClient()
        val body = url.body.toRequestBody()
        val request = Request.Builder()
            .method("POST", body)
            .url(url.urlCompleto)
            .build()
        okHttpClient.newCall(request).enqueue(ModificaCommentoCallback(this))
    }


    /**
     * The flag is not read. The counters and icon are redrawn from postCorrente, so they show
     * whatever it holds at this moment.
     */
    override fun onDataReceived(chiudi: Boolean) {
        requireView().findViewById<TextView>(R.id.text_view_numero_like).setText(postCorrente?.count_like)
        requireView().findViewById<TextView>(R.id.text_view_numero_commenti).setText(postCorrente?.numero_commenti.toString())

       if (postCorrente?.flag_like_utente==1) {
            requireView().findViewById<ImageButton>(R.id.image_view_icona_like).setImageResource(R.drawable.shaka_post_sel)
       }
       else {
           requireView().findViewById<ImageButton>(R.id.image_view_icona_like).setImageResource(R.drawable.shaka_post)
       }
    }


    /**
     * Receives the choice from CustomDialog and shows its image in place of the avatar. A "scuola"
     * choice stores its id for the next send, and any other type resets it to "0" before the
     * dialog is closed.
     */
    override fun doClikc(item: PubblicaCome) {

        Picasso.get().load(item.image).transform(CircleTransform(1,6f)).into(requireView().findViewById<ImageView>(R.id.image_view_immagine_utente_commento_generale))


        if (item.tipo=="scuola") {
            pubblicaComeIdScuola=item.id
         }
        else
        {
            pubblicaComeIdScuola="0"
        }
        dialog.closeDialog()
   }
}
