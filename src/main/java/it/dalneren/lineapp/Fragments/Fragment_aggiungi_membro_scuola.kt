/*
 * A DialogFragment showing one user with a radio group of roles. onCreateView fills in name, level
 * and avatar and preselects a role; the save and remove buttons both go through invia, which shows
 * progress and posts the request, and chiudi closes the screen in whichever way it was shown. Role
 * numbers are the radio buttons' positions in the group, so the layout's child order must follow
 * the role codes.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Interfacce.CallBackListenerAdd
import it.dalneren.lineapp.Model.UtenteSeguito
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.AppPreferences
import it.dalneren.lineapp.UtilityClass.CircleTransform
import it.dalneren.lineapp.UtilityClass.DisabilitaPulsanti
import it.dalneren.lineapp.UtilityClass.QueryUrl
import it.dalneren.lineapp.UtilityClass.TipoUrl

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Adds a user to the school (SETMEMBROSCUOLA) or, with modifica, changes the role of a member or
 * of a pending request (MODMEMBROSCUOLA) and offers to remove it (DELMEMBROSCUOLA). The role
 * (0 member, 1 president, 2 instructor, 3 president and instructor, 4 staff) of a member arrives in
 * utente.boost. callBack hears when something was stored; shown as a dialog it closes itself, added
 * to a container it pops the back stack.
 */
class Fragment_aggiungi_membro_scuola(
    var idScuola: String,
    var utente: UtenteSeguito,
    var modifica: Boolean,
    var callBack: CallBackListenerAdd?
) : DialogFragment() {

    /**
     * Holds the host activity, cast in onAttach; the cast throws if the host is not an
     * AppCompatActivity.
     */
    lateinit var context: AppCompatActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context as AppCompatActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_aggiungi_membro_scuola, container, false)

        view.findViewById<TextView>(R.id.text_view_aggiungi_membro_nome).text = utente.nome_utente
        view.findViewById<TextView>(R.id.text_view_aggiungi_membro_livello).text = utente.livello_surf
        // With an empty image URL the avatar view is left untouched. CircleTransform gets 1 for a
        // coach and 0 otherwise.
        if (utente.immagine_utente.isNotEmpty())
            Picasso.get().load(utente.immagine_utente)
                .transform(CircleTransform(if (utente.flag_coach) 1 else 0, 10f))
                .into(view.findViewById<ImageView>(R.id.image_view_aggiungi_membro_avatar))

        val ruoli = view.findViewById<RadioGroup>(R.id.radio_group_ruolo_membro)
        // A new member starts at 0. When editing, boost is parsed and a non-numeric value also
        // gives 0, e.g. "2" checks the third button and "x" the first.
        val ruolo = if (modifica) utente.boost.toIntOrNull() ?: 0 else 0
        // A value outside the group's children, e.g. 7, leaves no button checked.
        if (ruolo in 0 until ruoli.childCount)
            (ruoli.getChildAt(ruolo) as RadioButton).isChecked = true

        view.findViewById<ImageButton>(R.id.image_view_aggiungi_membro_chiudi).setOnClickListener { chiudi() }

        view.findViewById<Button>(R.id.button_salva_membro).setOnClickListener {
            // With nothing checked the id is -1, findViewById(-1) yields no view and indexOfChild
            // returns -1, which is sent as role 0.
            val scelto = ruoli.indexOfChild(ruoli.findViewById(ruoli.checkedRadioButtonId))
            invia(if (modifica) TipoUrl.MODMEMBROSCUOLA else TipoUrl.SETMEMBROSCUOLA, if (scelto < 0) 0 else scelto)
        }

        val rimuovi = view.findViewById<Button>(R.id.button_rimuovi_membro)
        // The remove button is hidden when adding, since there is no member to remove yet.
        rimuovi.visibility = if (modifica) View.VISIBLE else View.GONE
        rimuovi.setOnClickListener { invia(TipoUrl.DELMEMBROSCUOLA, null) }

        return view
    }

    /**
     * Sends uid, token, id_scuola, id_utente (the user's firebase uid) and, but for a removal, the
     * role; AggiungiMembroCallback handles the answer.
     */
    private fun invia(tipo: TipoUrl, ruolo: Int?) {
        // The views come from requireView, so invia must run while the view exists, as it does
        // from the button listeners.
        val pulsanti = DisabilitaPulsanti(
            requireView().findViewById(R.id.button_salva_membro),
            requireView().findViewById<LinearLayout>(R.id.layout_please_wait),
            requireView().findViewById(R.id.text_view_operazione_in_corso)
        )
        pulsanti.progress(true, context.getString(R.string.please_wait))

        val url = QueryUrl(tipo)
        url.addParam("uid", AppPreferences.uid)
        url.addParam("token", AppPreferences.token)
        url.addParam("id_scuola", idScuola)
        url.addParam("id_utente", utente.id_utente)
        if (ruolo != null) url.addParam("ruolo", ruolo.toString())

        val request = Request.Builder()
            .method("POST", url.body.toRequestBody())
            .url(url.urlCompleto)
            .build()
        // The flag is true only for DELMEMBROSCUOLA, so the callback can tell a removal from a
        // save. pulsanti goes with it, and the callback runs on a worker thread.
        OkHttpClient().newCall(request).enqueue(AggiungiMembroCallback(this, pulsanti, tipo == TipoUrl.DELMEMBROSCUOLA))
    }

    internal fun chiudi() {
        if (showsDialog) dismiss()
        else parentFragmentManager.popBackStack()
    }

    /**
     * This theme is used for the dialog when the fragment is shown as one.
     */
    override fun getTheme(): Int {
        return R.style.DialogTheme
    }
}
