/*
 * Lists PubblicaCome entries for an AdapterView. Each row shows the entry's nome and an image
 * loaded by Picasso through CircleTransform. Tapping the row hands that entry to the
 * adapterOnClick lambda the caller supplied. Rows are built fresh from riga_pubblica_come on every
 * getView call.
 */
package it.dalneren.lineapp.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.squareup.picasso.Picasso
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.CircleTransform
import it.dalneren.lineapp.UtilityClass.PubblicaCome

class PubblicaComeAdapter(
    var context: Context,
    var pubblicaCome: List<PubblicaCome>,
    val adapterOnClick : (PubblicaCome) -> Unit
) : BaseAdapter() {

    private val inflater: LayoutInflater
            = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return pubblicaCome.size
    }

    /**
     * Returns the element typed as Any, and getView casts it back to PubblicaCome.
     */
    override fun getItem(position: Int): Any {
        return pubblicaCome[position]
    }

    /**
     * The position doubles as the id, so ids follow list order and not item identity.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Get view for row item
        val rowView = inflater.inflate(R.layout.riga_pubblica_come, parent, false)

        // Get title element
        val textView =
            rowView.findViewById(R.id.text_view_pubblica_come) as TextView

        val iconImageView =
            rowView.findViewById(R.id.image_view_pubblica_come) as ImageView

        val rowLayout =
            rowView.findViewById(R.id.layout_pubblica_come) as LinearLayout

        val pubblicaCome : PubblicaCome = getItem(position) as PubblicaCome

        textView.text = pubblicaCome.nome

        // The lambda reads pubblicaCome[position] only when the row is tapped, so it sees whatever
        // list the property holds at that moment.
        rowLayout.setOnClickListener({
            adapterOnClick.invoke(this.pubblicaCome[position])
        })

        Picasso.get().load(pubblicaCome.image).transform(CircleTransform(0, 0f)).into(iconImageView)

        return rowView
    }


}
