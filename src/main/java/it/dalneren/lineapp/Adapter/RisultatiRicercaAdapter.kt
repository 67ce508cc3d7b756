/*
 * Shows search results grouped by header. Each outer row holds a header text and an inner
 * RecyclerView that lists that group's spots. The tipo passed in picks the inner adapter for the
 * whole list: 1 gives a SpotsAdapter over the spots, and any other value converts them into Scuola
 * objects for a ScuoleAdapter. Both inner adapters get the same listenerType and callBackLike, so
 * taps and likes from every group reach the same caller.
 */
package it.dalneren.lineapp.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import it.dalneren.lineapp.Interfacce.CallBackListenerLike
import it.dalneren.lineapp.Interfacce.ListenerType
import it.dalneren.lineapp.Model.RisultatiRicerca
import it.dalneren.lineapp.Model.Scuola
import it.dalneren.lineapp.Model.Spot
import it.dalneren.lineapp.R

class RisultatiRicercaAdapter(
    val risultatiRicerca: List<RisultatiRicerca>,
    val listenerType: ListenerType,
    val tipo: Int,
    val callBackLike: CallBackListenerLike) : RecyclerView.Adapter<CustomViewHolder>() {
    /**
     * Set from the parent in onCreateViewHolder and read in onBindViewHolder, so it stays null
     * until the first row is created.
     */
    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        context = parent.context
        val layoutInflater = LayoutInflater.from(parent.context)
        val  cellForRow = layoutInflater.inflate(R.layout.ricerca, parent, false)
        // once per row: a recycled row keeps its divider
        cellForRow.findViewById<RecyclerView>(R.id.recycler_view_item_lista_risultati_ricerca).addItemDecoration(
            DividerItemDecoration(context,
                DividerItemDecoration.VERTICAL))
        return CustomViewHolder(cellForRow)
    }

    override fun getItemCount(): Int {
        return risultatiRicerca.size
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val header = holder.view.findViewById<TextView>(R.id.text_edit_header)
        header.text = risultatiRicerca[position].header
        // The inner adapter is replaced on every bind, so a recycled row always shows the spots of
        // its new position.
        if (tipo==1) {
            val adapter = SpotsAdapter(risultatiRicerca[position].spots, listenerType, callBackLike)
            val recycler = holder.view.findViewById<RecyclerView>(R.id.recycler_view_item_lista_risultati_ricerca)
            recycler.adapter = adapter
        } else {
            val adapter = ScuoleAdapter(convertiInScuole(risultatiRicerca[position].spots), listenerType, callBackLike)
            val recycler = holder.view.findViewById<RecyclerView>(R.id.recycler_view_item_lista_risultati_ricerca)
            recycler.adapter = adapter
        }
        // A new vertical LinearLayoutManager is also set on each bind, using the context stored
        // when the rows were created.
        holder.view.findViewById<RecyclerView>(R.id.recycler_view_item_lista_risultati_ricerca).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

    }

    /**
     * Builds one Scuola per Spot, in order, through the positional constructor. It copies the
     * spot's id, nome (twice), coordinates, country, region, subregion, logo (twice), both flags,
     * count_preferiti and flag_preferito. The spot itself goes last, and the other arguments get
     * fixed empty strings, "1", zeros, false values and an empty list.
     */
    private fun convertiInScuole(spots: List<Spot>): List<Scuola>{
        val scuole = arrayListOf<Scuola>()
        // For an empty list size-1 is -1, so the loop is skipped and an empty list is returned.
        // Three spots run i = 0..2.
        if(spots.size-1 >=0) {
            for (i in 0..spots.size-1) {
                scuole.add(
                    Scuola(spots[i].id,
                    spots[i].nome,
                    spots[i].nome,
                    spots[i].latitudine,
                    spots[i].longitudine,
                    "",
                    "",
                    "1",
                    spots[i].country,
                    spots[i].region,
                    spots[i].subregion,
                    spots[i].logo,
                    spots[i].logo,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    "",
                    spots[i].flag_federazione,
                    spots[i].flag_adaptive,
                    0,
                    0,
                    "",
                    "",
                    "",
                    "",
                    spots[i].count_preferiti,
                    spots[i].flag_preferito,
                    false,
                    false,
                    false,
                    "",
                    arrayListOf(),
                    spots[i]))
            }
        }
        return scuole
    }

}
