/*
 * Binds Scuola objects to rows of the scuole layout: the name with an optional trailing icon,
 * region and subregion, distance, a round logo, a follow button and a row tap. The follow button
 * flips the school's flag_preferito in place, changes the icon at once, then reports the school's
 * id through callback.segui. A row tap passes the school to listenerType.ScuolaListener.
 */
package it.dalneren.lineapp.Adapter

import android.content.Context
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import it.dalneren.lineapp.Interfacce.CallBackListenerLike
import it.dalneren.lineapp.Interfacce.ListenerType
import it.dalneren.lineapp.Model.Scuola
import it.dalneren.lineapp.R
import it.dalneren.lineapp.UtilityClass.CircleTransform

class ScuoleAdapter(val scuole: List<Scuola>, val listenerType: ListenerType, val callback: CallBackListenerLike): RecyclerView.Adapter<CustomViewHolder>() {
    /**
     * Assigned from the parent in onCreateViewHolder and needed by onBindViewHolder for the
     * ImageSpan icons. Reading it before any row is created throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    override fun getItemCount(): Int {
        return scuole.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        context = parent.context
        val cellForRow = layoutInflater.inflate(R.layout.scuole, parent, false)
        return CustomViewHolder(cellForRow)

    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // The icon shows flag_preferito as stored: "1" selects shaka_sel, and any other value
        // selects the plain shaka.
        if (scuole[position].flag_preferito=="1"){
            holder.view.findViewById<ImageButton>(R.id.button_segui_scuola).setImageResource(R.drawable.shaka_sel)
        } else {
            holder.view.findViewById<ImageButton>(R.id.button_segui_scuola).setImageResource(R.drawable.shaka)
        }
        var span: ImageSpan? = null
        // With both flags at 0 the plain name is shown. Otherwise the pair picks one icon: (1,0)
        // gives star, (0,1) adaptive_icon and (1,1) federazione_adaptive.
        if (scuole[position].flag_federazione == 0 && scuole[position].flag_adaptive == 0){
            holder.view.findViewById<TextView>(R.id.text_view_nome_scuola).text = scuole[position].nome
        } else {
            if (scuole[position].flag_federazione == 1 && scuole[position].flag_adaptive == 0) {
                span = ImageSpan(context, R.drawable.star, ImageSpan.ALIGN_BASELINE)
            }
            if (scuole[position].flag_federazione == 0 && scuole[position].flag_adaptive == 1) {
                span = ImageSpan(context, R.drawable.adaptive_icon, ImageSpan.ALIGN_BASELINE)
            }
            if (scuole[position].flag_federazione == 1 && scuole[position].flag_adaptive == 1) {
                span = ImageSpan(context, R.drawable.federazione_adaptive, ImageSpan.ALIGN_BASELINE)
            }
            // A space is appended so the icon can take the place of that last character. For nome
            // "Lido" the text is "Lido " of length 5, and the span covers index 4 to 5.
            var text: String = "${scuole[position].nome} "
            var textLen: Int = text.length
            var mySpannable: SpannableString = SpannableString(text)
            mySpannable.setSpan(span, textLen-1, textLen, 0)


            holder.view.findViewById<TextView>(R.id.text_view_nome_scuola).setText(mySpannable)
        }
        holder.view.findViewById<TextView>(R.id.text_view_localita_scuola).text = "${scuole[position].region} ${scuole[position].subregion}"
        holder.view.findViewById<TextView>(R.id.text_view_distanza_scuola).text = scuole[position].distanza
        Picasso.get().load(scuole[position].logo).transform(CircleTransform(2, 10f)).into(holder.view.findViewById<ImageView>(R.id.image_view_elenco_scuole_logo))
        holder.view.findViewById<ConstraintLayout>(R.id.layout_riga_scuola).setOnClickListener {
            listenerType.ScuolaListener(scuole[position])
        }
        // The flag and icon change locally before segui is called with a null first argument and
        // the school's id. For example, "1" becomes "0" and the button shows shaka.
        holder.view.findViewById<ImageButton>(R.id.button_segui_scuola).setOnClickListener {
            if (scuole[position].flag_preferito=="1"){
                scuole[position].flag_preferito="0"
                holder.view.findViewById<ImageButton>(R.id.button_segui_scuola).setImageResource(R.drawable.shaka)
            } else {
                scuole[position].flag_preferito="1"
                holder.view.findViewById<ImageButton>(R.id.button_segui_scuola).setImageResource(R.drawable.shaka_sel)
            }
            callback.segui(null, scuole[position].id)
        }
    }

    /**
     * Rounds by formatting to the given number of decimals and parsing the result back. For
     * example, 3.14159.round() formats as "3.14" and returns 3.14.
     */
    fun Double.round(decimals: Int = 2): Double = "%.${decimals}f".format(this).toDouble()

}
