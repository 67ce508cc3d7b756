/*
 * Shows followed users as rows with name, country, surf level and a round avatar loaded by
 * Picasso. Taps on the add button go to UtenteSelezionatoListener, and taps on the rest of the row
 * go to UtenteSeguitoListener. mostraAdd is read on every bind to choose between showing the add
 * button and showing the profile image view. Because it is a var, the owner can change it and
 * rebind the rows.
 */
package it.dalneren.lineapp.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import it.dalneren.lineapp.Interfacce.ListenerType
import it.dalneren.lineapp.Model.UtenteSeguito
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.CircleTransform

class UtenteAdapter(val utenti : List<UtenteSeguito>, val listenerType: ListenerType, var mostraAdd : Boolean) : RecyclerView.Adapter<CustomViewHolder>(){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val cellForRow = layoutInflater.inflate(R.layout.riga_utente_seguito, parent, false)
        return CustomViewHolder(cellForRow)
    }

    override fun getItemCount(): Int {
        return utenti.size
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // Each branch only makes its own view VISIBLE and leaves the other view's visibility as
        // the layout or an earlier bind set it.
        if(mostraAdd){
            // A membro of 1 shows the flag icon, and any other value shows the add icon.
            if(utenti[position].membro == 1)
                holder.view.findViewById<ImageButton>(R.id.image_button_add_utente).setImageResource(R.drawable.flag_icon)
            else
                holder.view.findViewById<ImageButton>(R.id.image_button_add_utente).setImageResource(R.drawable.add_button_icon)
            holder.view.findViewById<ImageButton>(R.id.image_button_add_utente).visibility = View.VISIBLE

        }else
            holder.view.findViewById<ImageView>(R.id.image_view_mostra_profilo_utente).visibility =  View.VISIBLE


        holder.view.findViewById<TextView>(R.id.text_view_nominativo_utente_seguito).text = utenti[position].nome_utente
        holder.view.findViewById<TextView>(R.id.text_view_nazione_utente_seguito).text = utenti[position].nazione
        // The level is formatted with %s, so a livello_surf of 3 gives "Surf Lv 3".
        holder.view.findViewById<TextView>(R.id.text_view_livello_surf_utente_seguito).text = "Surf Lv %s".format(utenti[position].livello_surf)

        // A seguito of "0" puts mini_shaka_off at the end of the text. Any other value clears all
        // four compound drawables, which stops a recycled row from keeping an earlier icon.
        if(utenti[position].seguito == "0")
            holder.view.findViewById<TextView>(R.id.text_view_livello_surf_utente_seguito).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.mini_shaka_off, 0)
        else
            holder.view.findViewById<TextView>(R.id.text_view_livello_surf_utente_seguito).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

        // The listener is set even when mostraAdd is false; it only fires if the button is
        // visible.
        holder.view.findViewById<ImageButton>(R.id.image_button_add_utente).setOnClickListener {
            listenerType.UtenteSelezionatoListener(utenti[position])
         }

        holder.view.findViewById<ConstraintLayout>(R.id.layout_riga_utente_seguito).setOnClickListener {
            listenerType.UtenteSeguitoListener(utenti[position])
        }

        val isCoach = utenti[position].flag_coach
        // flag_coach is turned into 1 or 0 and passed as the first argument of CircleTransform.
        val coach = if(isCoach){1} else{0}


        // Avatar URLs containing small_icon_avatar.png get 2F as the second CircleTransform
        // argument, and all other URLs get 10F. The coach value is passed the same way in both
        // cases.
        if (utenti[position].immagine_utente.contains("small_icon_avatar.png")) {
            Picasso.get().load(utenti[position].immagine_utente)
                .transform(CircleTransform(coach,2F))
                .into(holder.view.findViewById<ImageView>(R.id.image_view_immagine_utente_seguito))
        } else {
            Picasso.get().load(utenti[position].immagine_utente)
                .transform(CircleTransform(coach,10F))
                .into(holder.view.findViewById<ImageView>(R.id.image_view_immagine_utente_seguito))
        }
    }
}
