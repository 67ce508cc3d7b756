/*
 * Shows one forecast report with its comment thread in a full-screen dialog, and lets the user
 * like the report and add, edit or delete comments, optionally publishing as a school.
 * onCreateView fills the header from segnalazione and AppPreferences, wires the buttons and starts
 * the first comment download. Every server call builds a form body with QueryUrl, posts it through
 * OkHttp and hands the reply to a callback class that gets this fragment and usually the root
 * view. Three fields carry state between calls: apriPopUp sets commentoCorrente and can switch
 * operazione to edit mode for the send button, and doClikc sets pubblicaComeIdScuola, which is
 * sent with new and edited comments.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.picasso.Picasso
import it.dalneren.lineapp.Adapter.CommentoAdapter
import it.dalneren.lineapp.Interfacce.CallBackListenerAddSegnalazione
import it.dalneren.lineapp.Interfacce.CallBackListenerSelezioneTipoPubblicazione
import it.dalneren.lineapp.Interfacce.CommentoClickListener
import it.dalneren.lineapp.Model.Commenti
import it.dalneren.lineapp.Model.Commento
import it.dalneren.lineapp.Model.Segnalazione
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.CircleTransform
import it.dalneren.lineapp.UtilityClass.CustomDialog
import it.dalneren.lineapp.UtilityClass.PubblicaCome
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TempoPubblicazione
import it.dalneren.lineapp.UtilityClass.TipoUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.TimeZone

/**
 * Serves as the adapter's comment click target through apriPopUp and as the publish-as picker's
 * target through doClikc; callBack may be null, in which case the back button only pops the back
 * stack.
 */
class Fragment_commento_previsione(
    var commenti: Commenti,
    var segnalazione:Segnalazione,
    var callBack: CallBackListenerAddSegnalazione?
) : DialogFragment(),CommentoClickListener, CallBackListenerSelezioneTipoPubblicazione {

    /**
     * Built in onCreateView over the same reversed list that is shown.
     */
    lateinit var adapter :CommentoAdapter
    /**
     * Assigned in onAttach, so any host that is not an AppCompatActivity fails there with a
     * ClassCastException.
     */
    lateinit var context: AppCompatActivity
    /**
     * Set only by apriPopUp; modificaCommento and cancellaCommento read it, so calling them before
     * a popup has opened throws UninitializedPropertyAccessException.
     */
    lateinit var commentoCorrente:Commento
    /**
     * Holds either "inserimento" or "modifica" and decides which request the send button makes.
     */
    var operazione="inserimento"
    /**
     * "0" means publish as the user; doClikc replaces it with a school id when a school is picked.
     */
    var pubblicaComeIdScuola="0"
    lateinit var dialog: CustomDialog

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context= context as AppCompatActivity
    }
    override fun getTheme(): Int {
        return R.style.DialogTheme
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        var root = inflater.inflate(R.layout.fragment_commento_previsione, container,false)

        // Passes this fragment as the second argument, and doClikc closes this dialog after a
        // choice.
        dialog= CustomDialog(context,this)

        // asReversed gives a reversed view rather than a copy, and the result is stored back, so
        // each new onCreateView on the same instance flips the order again.
        commenti.commenti=commenti.commenti.asReversed()

        // The border value is 1 for coach users and 0 otherwise, and goes to CircleTransform
        // unchanged.
        var numeroBordo= 0
        if(AppPreferences.flag_coach=="1"){
            numeroBordo= 1
        }
        Picasso.get()
            .load(segnalazione.immagine_utente)
            .transform(CircleTransform(numeroBordo,10f))
            .into(root.findViewById<ImageView>(R.id.image_view_avatar_previsione))

        root.findViewById<TextView>(R.id.text_view_utente_previsione).text=segnalazione.nome_utente

        // calcola returns a unit code and a count, for example tipo "h" with tempo 3 shows "3 "
        // plus the hours string; "a" shows the now string, and any other code leaves the layout
        // text as it is.
        var data_temp=TempoPubblicazione.calcola(segnalazione.datatempo)

        when(data_temp.tipo){
            "w"->{
                root.findViewById<TextView>(R.id.text_view_tempo_previsione).text="${data_temp.tempo} "+this.context.getString(R.string._w)
            }
            "d"->{
                root.findViewById<TextView>(R.id.text_view_tempo_previsione).text="${data_temp.tempo} "+this.context.getString(R.string._days)
            }
            "h"->{
                root.findViewById<TextView>(R.id.text_view_tempo_previsione).text="${data_temp.tempo} "+this.context.getString(R.string._hours)
            }
            "m"-> {
                root.findViewById<TextView>(R.id.text_view_tempo_previsione).text="${data_temp.tempo} "+this.context.getString(R.string._minutes)
            }
            "a"->{
                root.findViewById<TextView>(R.id.text_view_tempo_previsione).text=this.context.getString(R.string.now)
            }
        }

        root.findViewById<TextView>(R.id.text_view_testo_previsione).text=segnalazione.testo
        root.findViewById<TextView>(R.id.text_view_data_ora_previsione).text=segnalazione.p_giorno

        // Codes "1" to "3" pick a label, and anything else, null included, shows "-"; the wind and
        // period blocks below follow the same rule.
        when(segnalazione.p_mareggiata){
            "1"->root.findViewById<TextView>(R.id.text_view_mareggiata_previsione).text=this.context.getString(R.string.small)
            "2"->root.findViewById<TextView>(R.id.text_view_mareggiata_previsione).text=this.context.getString(R.string.medium2)
            "3"->root.findViewById<TextView>(R.id.text_view_mareggiata_previsione).text=this.context.getString(R.string.big)
            else-> root.findViewById<TextView>(R.id.text_view_mareggiata_previsione).text="-"
        }
        when(segnalazione.p_vento){
            "1"->root.findViewById<TextView>(R.id.text_view_intensita_vento_previsione).text=this.context.getString(R.string.light_calm)
            "2"->root.findViewById<TextView>(R.id.text_view_intensita_vento_previsione).text=this.context.getString(R.string.moderate)
            "3"->root.findViewById<TextView>(R.id.text_view_intensita_vento_previsione).text=this.context.getString(R.string.strong)
            else-> root.findViewById<TextView>(R.id.text_view_intensita_vento_previsione).text="-"
        }
        when(segnalazione.p_periodo){
            "1"->root.findViewById<TextView>(R.id.text_view_periodo_previsione).text="1-5 sec"
            "2"->root.findViewById<TextView>(R.id.text_view_periodo_previsione).text="6-10 sec"
            "3"->root.findViewById<TextView>(R.id.text_view_periodo_previsione).text="10+ sec"
            else-> root.findViewById<TextView>(R.id.text_view_periodo_previsione).text="-"
        }

        root.findViewById<TextView>(R.id.text_view_numero_commenti_previsione).text="${segnalazione.numero_commenti}"
        root.findViewById<TextView>(R.id.text_view_numero_like_previsione).text="${segnalazione.count_like}"
        // A flag of exactly 1 shows the selected icon, and any other value shows the plain one.
        if(segnalazione.flag_like_utente==1){
            root.findViewById<ImageButton>(R.id.image_view_like_previsione).setImageResource(R.drawable.shaka_post_sel)
        } else{
            root.findViewById<ImageButton>(R.id.image_view_like_previsione).setImageResource(R.drawable.shaka_post)
        }

        // Without a stored avatar the layout's own image stays in place.
        if(!AppPreferences.avatar.isNullOrEmpty()){
            var numeroBordoAvatar= 0
            if(AppPreferences.flag_coach=="1"){
                numeroBordoAvatar= 1
            }
            Picasso.get()
                .load(AppPreferences.avatar)
                .transform(CircleTransform(numeroBordoAvatar,10f))
                .into(root.findViewById<ImageView>(R.id.image_view_immagine_utente_commento_previsione))
        }
        // Users without a school cannot pick a publishing identity, so the button is hidden and
        // the avatar click below does nothing for them.
        if(AppPreferences.id_scuola==""){
            root.findViewById<ImageButton>(R.id.image_btn_pubblica_come).visibility=View.GONE
        }

        root.findViewById<ImageView>(R.id.image_view_immagine_utente_commento_previsione).setOnClickListener {
            if(AppPreferences.id_scuola!=""){
                dialog.openDialog()
            }
        }

        this.adapter = CommentoAdapter(
            commenti.commenti,
            this,
            false

        )

        // The request runs asynchronously, and its result is handled by
        // CaricaCommentiPrevisioneCallback with this root view, not in this method.
        caricaCommenti(root)

        root.findViewById<RecyclerView>(R.id.recycler_view_commenti_previsione).setHasFixedSize(true)
        root.findViewById<RecyclerView>(R.id.recycler_view_commenti_previsione).layoutManager=
            LinearLayoutManager(this.context)
        // Suppressing layout defers layout requests and ignores scrolling until
        // suppressLayout(false) is called.
        root.findViewById<RecyclerView>(R.id.recycler_view_commenti_previsione).suppressLayout(true)


        //back
        root.findViewById<ImageButton>(R.id.image_view_back_commenti).setOnClickListener{
            // Hands the segnalazione object back to the caller before the fragment is popped.
            this.callBack?.onDataReceived(
                segnalazione
            )
            this.context.supportFragmentManager.popBackStack()
        }
        //like
        root.findViewById<ImageButton>(R.id.image_view_like_previsione).setOnClickListener {
            impostaLike(segnalazione, root)
        }

        root.findViewById<EditText>(R.id.edit_text_testo_commento_previsione).clearFocus()
        root.findViewById<EditText>(R.id.edit_text_testo_commento_previsione).setOnFocusChangeListener ( CommentoFocusListener(root))

        //inviacommento
        root.findViewById<ImageButton>(R.id.button_invia_commento_previsione).setOnClickListener{

            // After an edit was chosen in the popup, the next send updates commentoCorrente
            // instead of posting a new comment.
            if(operazione=="inserimento"){
                inviaCommento(segnalazione,root,this.pubblicaComeIdScuola)
            } else{
                modificaCommento(root,this.pubblicaComeIdScuola)
            }
            // The reset happens right after the request is queued, before any reply, so a second
            // tap always posts a new comment.
            operazione="inserimento"

        }


        return root
    }

    /**
     * Called when a comment is clicked; remembers it and shows a bottom sheet offering edit,
     * delete and cancel.
     */
    override fun apriPopUp(commento: Commento) {
        this.commentoCorrente=commento

        var bottomSheetDialog = BottomSheetDialog(this.context, R.style.CustomBottomSheetDialogTheme)

        val popupView: View = getLayoutInflater().inflate(R.layout.fragment_popup_azioni_commento, null)

        val modificaPost = popupView.findViewById<TextView>(R.id.text_view_modifica_commento)
        val cancellaPost = popupView.findViewById<TextView>(R.id.text_view_cancella_commento)
        val annullaPost = popupView.findViewById<TextView>(R.id.text_view_annulla_commento)

        modificaPost.setOnClickListener{
            // Copies the comment text into the input box so the user edits it there, and the send
            // button then calls modificaCommento.
            operazione="modifica"
            requireView().findViewById<EditText>(R.id.edit_text_testo_commento_previsione).setText(this.commentoCorrente.testo)
            bottomSheetDialog.dismiss()

        }

        // Deletion goes through ApriPopUpListener, which calls cancellaCommento on this fragment.
        cancellaPost.setOnClickListener(ApriPopUpListener(this, bottomSheetDialog))
        annullaPost.setOnClickListener(DismissBottomSheetListener(bottomSheetDialog))

        bottomSheetDialog.setContentView(popupView)
        bottomSheetDialog.show()
    }

    /**
     * Sends the text now in the input box as the new body of commentoCorrente; the reply is
     * handled by ModificaCommentoCallback.
     */
    private  fun modificaCommento(view: View,id_scuola:String){


        val tz: TimeZone = TimeZone.getDefault()

        val urlBuilder = QueryUrl(TipoUrl.MODIFICACOMMENTOPREVISIONE)
       urlBuilder.addParam("uid",AppPreferences.uid)
       urlBuilder.addParam("token", AppPreferences.token)
        urlBuilder.addParam("id_commento",this.commentoCorrente.id_comments,false)
        // Sends the offset in force now in whole hours, so daylight saving is included and the
        // integer division truncates. For example, UTC+5:30 gives 19800000 / 3600000 = 5.
        urlBuilder.addParam("fuso_orario",""+tz.getOffset(System.currentTimeMillis())/(1000*60*60))
        urlBuilder.addParam("commento",view.findViewById<EditText>(R.id.edit_text_testo_commento_previsione).text.toString())
        urlBuilder.addParam("pubblicacome_id_scuola",id_scuola,true)
        val client = OkHttpClient()
        val formBody = urlBuilder.body.toRequestBody()
        val request = Request.Builder()
            .method("POST",formBody)
            .url(urlBuilder.urlCompleto)
            .build()
       client.newCall(request).enqueue( ModificaCommentoCallback(this, view) )
    }

     /**
      * Called from ApriPopUpListener. It deletes commentoCorrente, so apriPopUp must have
      * run first.
      */
     fun cancellaCommento(){

        val tz: TimeZone = TimeZone.getDefault()

        val urlBuilder = QueryUrl(TipoUrl.CANCELLACOMMENTOPREVISIONE)
       urlBuilder.addParam("uid",AppPreferences.uid)
       urlBuilder.addParam("token", AppPreferences.token)
        urlBuilder.addParam("id_commento",this.commentoCorrente.id_comments,false)
        // Uses the same whole-hour offset as modificaCommento.
        urlBuilder.addParam("fuso_orario",""+tz.getOffset(System.currentTimeMillis())/(1000*60*60))
        val client = OkHttpClient()
        val formBody = urlBuilder.body.toRequestBody()
        val request = Request.Builder()
            .method("POST",formBody)
            .url(urlBuilder.urlCompleto)
            .build()

       client.newCall(request).enqueue( CancellaCommentoPostPrevisioneCallback(this) )
    }


    //region "Funzioni commento"
    private fun inviaCommento(segnalazione: Segnalazione, view: View,id_scuola:String) {

        // The runnable is queued on the main looper, so when this runs from the click on the main
        // thread it executes only after this method returns, which is after the comment text is
        // read further down.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post( InviaCommentoRunnable(view))

        val tz: TimeZone = TimeZone.getDefault()


        //chiedo al server
        val urlBuilder = QueryUrl(TipoUrl.SETCOMMENTOPREVISIONE)
       urlBuilder.addParam("uid",AppPreferences.uid)
       urlBuilder.addParam("token", AppPreferences.token)
        urlBuilder.addParam("id_previsione",segnalazione.id_previsione,false)
        urlBuilder.addParam("pubblicacome_id_scuola",id_scuola,true)
        urlBuilder.addParam("fuso_orario",""+tz.getOffset(System.currentTimeMillis())/(1000*60*60))
        urlBuilder.addParam("commento",view.findViewById<EditText>(R.id.edit_text_testo_commento_previsione).text.toString())

        //region "esegui"
        val client = OkHttpClient()


        val formBody = urlBuilder.body.toRequestBody()

        val request = Request.Builder()
            .method("POST",formBody)
            .url(urlBuilder.urlCompleto)
            .build()
        // The same handler goes to the callback, so its reply work can be posted back to the main
        // thread.
        client.newCall(request).enqueue( InviaCommentoCallback(this, view, mainHandler) )
        //endregion
    }
     /**
      * Reads id_previsione from the field rather than from a parameter, so it can be called again
      * to reload the same thread; the view is only passed on to the callback.
      */
     fun caricaCommenti(view: View){
        val tz = TimeZone.getDefault()

        val urlBuilder = QueryUrl(TipoUrl.GETCOMMENTIPREVISIONE)
       urlBuilder.addParam("uid",AppPreferences.uid)
       urlBuilder.addParam("token", AppPreferences.token)
        urlBuilder.addParam("id_previsione",this.segnalazione.id_previsione)
        urlBuilder.addParam("fuso_orario",""+tz.getOffset(System.currentTimeMillis())/ (1000 * 60 * 60))

        val client = OkHttpClient()
        val formBody = urlBuilder.body.toRequestBody()
        val request = Request.Builder()
            .method("POST",formBody)
            .url(urlBuilder.urlCompleto)
            .build()
        client.newCall(request).enqueue( CaricaCommentiPrevisioneCallback(this, view) )
    }

    /**
     * Uses the window token of the given view, so the view must be attached to a window for the
     * keyboard to close.
     */
    fun hideKeyboard(view: View) {
        val inputMethodManager = view.context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
    //endregion

    private fun impostaLike(segnalazione: Segnalazione, view: View){
        //region "Interroga server"
        val urlBuilder = QueryUrl(TipoUrl.SETLIKEPREVISIONE)
       urlBuilder.addParam("uid",AppPreferences.uid)
       urlBuilder.addParam("token", AppPreferences.token)
        urlBuilder.addParam("id_previsione",segnalazione.id_previsione)
        //se c'era like 1 e clicco il pulsante diventa 0 (quindi tolgo il like)
        //se non c'era il like lo compilo
        val likesettato = if (segnalazione.flag_like_utente == 1) {
            "false"
        } else "true"
        // For example, a current flag of 1 sends "false" and a flag of 0 or any other value sends
        // "true".
        urlBuilder.addParam("like",likesettato,false)

        val client = OkHttpClient()
        val formBody = urlBuilder.body.toRequestBody()
        val request = Request.Builder().method("POST",formBody).url(urlBuilder.urlCompleto).build()
        // This method does not change flag_like_utente itself, so a second tap before the callback
        // runs sends the same value again.
        client.newCall(request).enqueue( ImpostaLikePostPrevisioneCallback(this, segnalazione, view) )
        //endregion

    }

    /**
     * Called when the user picks a publishing identity; shows its image on the comment avatar and
     * stores the school id, or "0" for any type other than "scuola".
     */
    override fun doClikc(item: PubblicaCome) {

        // The border is always 1 here whatever the user's coach flag, and requireView throws if
        // the fragment's view is already gone.
        Picasso.get()
            .load(item.image)
            .transform(CircleTransform(1,6f))
            .into(requireView().findViewById<ImageView>(R.id.image_view_immagine_utente_commento_previsione))

        if(item.tipo=="scuola"){
            this.pubblicaComeIdScuola=item.id
        } else  {
            this.pubblicaComeIdScuola="0"
        }

        // Closing the picker has to follow the choice, because the dialog itself does not close on
        // selection.
        this.dialog.closeDialog()

    }

}
