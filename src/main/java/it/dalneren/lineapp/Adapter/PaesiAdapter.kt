/*
 * Shows a list of Paese items in a spinner-style ArrayAdapter. Both the closed view and each
 * drop-down row go through createView, which reuses a recycled view or inflates the paese layout,
 * then writes the item's name into its TextView.
 */
package it.dalneren.lineapp.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import it.dalneren.lineapp.Model.Paese
import it.dalneren.lineapp.R

class PaesiAdapter(ctx: Context, paesi: List<Paese>): ArrayAdapter<Paese>(ctx, 0,paesi){
    override fun getDropDownView(position: Int, recycledView: View?, parent: ViewGroup): View {
        return createView(position, recycledView, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createView(position, convertView, parent)
    }

    private fun createView(position: Int, recycledView: View?, parent: ViewGroup)
            :View{
        // getItem can return null here; the label then gets null as its text and shows nothing.
        val paese: Paese ?= getItem(position)
        var view: View = recycledView ?: LayoutInflater.from(context).inflate(R.layout.paese, parent, false)

        var textView: TextView = view.findViewById(R.id.text_view_selezione_paese)
        textView.text = paese?.name
        return view

    }

}
