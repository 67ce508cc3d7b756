/*
 * Lists followed schools in rows of riga_scuola_seguita_dettaglio_utente, each showing the name
 * and "region, subregion". Tapping a row passes that school to listenerType.ScuolaListener.
 */
package it.dalneren.lineapp.Adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import it.dalneren.lineapp.Interfacce.ListenerType
import it.dalneren.lineapp.Model.Scuola
import it.dalneren.lineapp.R

class ScuoleSeguiteAdapter (private val scuole: List<Scuola>, val listenerType: ListenerType) : RecyclerView.Adapter<CustomViewHolder>(){
    /**
     * Returns the private list itself, so callers read the same items the adapter shows.
     */
    fun getScuole() : List<Scuola>{
        return scuole
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val cellForRow = layoutInflater.inflate(R.layout.riga_scuola_seguita_dettaglio_utente, parent, false)
        return CustomViewHolder(cellForRow)
    }

    override fun getItemCount(): Int {
        return scuole.size
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // The listener is replaced on every bind, so a recycled row reports the school at its new
        // position.
        holder.view.findViewById<ConstraintLayout>(R.id.layout_riga_spot_preferiti).setOnClickListener {
            listenerType.ScuolaListener(scuole[position])
        }
        holder.view.findViewById<TextView>(R.id.text_view_nome_scuola_seguita).text = scuole[position].nome
        // Region and subregion are joined with a comma and a space, for example "Liguria, Genova".
        holder.view.findViewById<TextView>(R.id.text_view_regione_scuola_seguita).text = "${scuole[position].region}, ${scuole[position].subregion}"
    }

}
