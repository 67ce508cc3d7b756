/*
 * Lists Brevetto entries as riga_brevetto rows, with the name as the title and a subtitle chosen
 * from tipo_brevetto. A tap on a row passes that entry to the onClick function given to the
 * constructor, which leaves all handling to the caller.
 */
package it.dalneren.lineapp.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import it.dalneren.lineapp.Model.Brevetto
import it.dalneren.lineapp.R

class BrevettiAdapter(var listaBrevetti: MutableList<Brevetto>,var edit: Boolean, val onClick: (Brevetto) -> Unit) : RecyclerView.Adapter<CustomViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val cellForRow = LayoutInflater.from(parent.context).inflate(R.layout.riga_brevetto, parent, false)
        return CustomViewHolder(cellForRow)

    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        holder.view.findViewById<TextView>(R.id.text_view_titolo_brevetto).text = listaBrevetti[position].nome_brevetto
        // Codes 1 to 4 set a fixed English subtitle. Codes 5 and 6 hide the subtitle. Any other
        // code leaves its text unchanged. A recycled row may come with it hidden, so it is shown first.
        holder.view.findViewById<TextView>(R.id.text_view_sottotitolo_brevetto).visibility = View.VISIBLE
        when (listaBrevetti[position].tipo_brevetto) {
            "1" -> holder.view.findViewById<TextView>(R.id.text_view_sottotitolo_brevetto).text = "Surf Instructor"
            "2" -> holder.view.findViewById<TextView>(R.id.text_view_sottotitolo_brevetto).text = "Surf Coach"
            "3" -> holder.view.findViewById<TextView>(R.id.text_view_sottotitolo_brevetto).text = "Flat Water SUP Instructor"
            "4" -> holder.view.findViewById<TextView>(R.id.text_view_sottotitolo_brevetto).text = "Surf Instructor with SUP Accreditation"
            "5" -> holder.view.findViewById<TextView>(R.id.text_view_sottotitolo_brevetto).visibility = View.GONE
            "6" -> holder.view.findViewById<TextView>(R.id.text_view_sottotitolo_brevetto).visibility = View.GONE
        }

        // At tap time, the entry is looked up by the position captured during this bind and handed
        // to onClick.
        holder.view.findViewById<ConstraintLayout>(R.id.layout_riga_brevetto).setOnClickListener {
            onClick(listaBrevetti[position])

        }
    }


    override fun getItemCount(): Int {
        return listaBrevetti.size
    }



}
