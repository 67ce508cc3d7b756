/*
 * Fills a settings screen from the settings object already loaded into the fragment reached
 * through the callback, and copies the same values into that fragment's fields. For each unit
 * group, every label is first given the inactive style and then the one matching the stored code
 * is made active. Notification switches follow their "1" flags. The followed spots go into a
 * mutable list that backs both a new adapter and a drag-to-reorder helper, and an add button is
 * capped at five spots. Because it touches views it has to run on the UI thread, and every `!!`
 * throws if settings, its settings part or spots is null.
 */
package it.dalneren.lineapp.Fragments

import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.paris.extensions.style
import it.dalneren.lineapp.R
import it.dalneren.lineapp.Adapter.SpotSeguitiSettingsAdapter
import java.util.Collections

class ApplySettingsRunnable(private val callback: GetSettingsCallback) : Runnable {
        override fun run() {
            // Resetting all nine labels before the branches below leaves at most one active label
            // per group, even if this runnable runs more than once.
            callback.view.findViewById<TextView>(R.id.onde_ft).style(R.style.SegControlItem)
            callback.view.findViewById<TextView>(R.id.onde_mt).style(R.style.SegControlItem)
            callback.view.findViewById<TextView>(R.id.vento_km).style(R.style.SegControlItem)
            callback.view.findViewById<TextView>(R.id.vento_mi).style(R.style.SegControlItem)
            callback.view.findViewById<TextView>(R.id.vento_kn).style(R.style.SegControlItem)
            callback.view.findViewById<TextView>(R.id.temperatura_c).style(R.style.SegControlItem)
            callback.view.findViewById<TextView>(R.id.temperatura_f).style(R.style.SegControlItem)
            callback.view.findViewById<TextView>(R.id.distanza_km).style(R.style.SegControlItem)
            callback.view.findViewById<TextView>(R.id.distanza_mi).style(R.style.SegControlItem)
            // The questions list is read when the row is clicked, not now, so a null questions
            // list throws only at that moment.
            callback.view.findViewById<RelativeLayout>(R.id.layout_completa_profilo).setOnClickListener { Fragment_dashboard_impostazioni_profilo(
                callback.fragment.settings?.questions!!
            ).show(callback.fragment.context.supportFragmentManager, "signature") }

            // Any wave code other than "0" selects feet and is stored as "1". The onde field is
            // therefore always "0" or "1", unlike the other unit codes, which are copied
            // unchanged.
            if (callback.fragment.settings?.settings!!.onde == "0") {
                callback.view.findViewById<TextView>(R.id.onde_mt).style(R.style.SegControlItemActive)
                callback.fragment.onde = "0"
            } else {
                callback.view.findViewById<TextView>(R.id.onde_ft).style(R.style.SegControlItemActive)
                callback.fragment.onde = "1"
            }

            // Only "0", "1" and "2" highlight a label. Any other code leaves all three wind labels
            // inactive but is still copied into the fragment below.
            when (callback.fragment.settings?.settings!!.vento) {
                "0" -> callback.view.findViewById<TextView>(R.id.vento_km).style(R.style.SegControlItemActive)
                "1" -> callback.view.findViewById<TextView>(R.id.vento_mi).style(R.style.SegControlItemActive)
                "2" -> callback.view.findViewById<TextView>(R.id.vento_kn).style(R.style.SegControlItemActive)
            }
            callback.fragment.vento = callback.fragment.settings?.settings!!.vento

            // "0" selects Celsius and any other value selects Fahrenheit. The raw code is still
            // copied unchanged, so an unexpected value shows Fahrenheit while temp keeps that
            // value.
            if (callback.fragment.settings?.settings!!.temp == "0") {
                callback.view.findViewById<TextView>(R.id.temperatura_c).style(R.style.SegControlItemActive)
            } else {
                callback.view.findViewById<TextView>(R.id.temperatura_f).style(R.style.SegControlItemActive)
            }
            callback.fragment.temp = callback.fragment.settings?.settings!!.temp

            // Distance follows the same rule: "0" selects kilometres and anything else selects
            // miles.
            if (callback.fragment.settings?.settings!!.dist == "0") {
                callback.view.findViewById<TextView>(R.id.distanza_km).style(R.style.SegControlItemActive)
            } else {
                callback.view.findViewById<TextView>(R.id.distanza_mi).style(R.style.SegControlItemActive)
            }
            callback.fragment.dist = callback.fragment.settings?.settings!!.dist

            // A switch is on only for the exact string "1", so "0", null or any other value leaves
            // it off.
            callback.view.findViewById<Switch>(R.id.switch_notifica_post_spot).isChecked =
                callback.fragment.settings?.settings!!.post_spot == "1"

            callback.view.findViewById<Switch>(R.id.switch_notifica_like_spot).isChecked =
                callback.fragment.settings?.settings!!.like_spot == "1"

            callback.view.findViewById<Switch>(R.id.switch_notifica_commento_post).isChecked =
                callback.fragment.settings?.settings!!.commenti_post == "1"

            callback.view.findViewById<Switch>(R.id.switch_notifica_like_post).isChecked =
                callback.fragment.settings?.settings!!.like_post == "1"

            callback.view.findViewById<Switch>(R.id.switch_notifica_utente_segue).isChecked =
                callback.fragment.settings?.settings!!.user_follow == "1"

            callback.view.findViewById<Switch>(R.id.switch_notifica_meteo_seguiti).isChecked =
                callback.fragment.settings?.settings!!.meteo_seguiti == "1"

            callback.view.findViewById<Switch>(R.id.switch_notifica_meteo_vicini).isChecked =
                callback.fragment.settings?.settings!!.meteo_vicini == "1"

            // The fragment keeps the raw loaded strings, not the switch booleans, so its fields
            // start equal to the loaded settings.
            callback.fragment.postSpot = callback.fragment.settings?.settings!!.post_spot
            callback.fragment.likeSpot = callback.fragment.settings?.settings!!.like_spot
            callback.fragment.commentiPost = callback.fragment.settings?.settings!!.commenti_post
            callback.fragment.likePost = callback.fragment.settings?.settings!!.like_post
            callback.fragment.userFollow = callback.fragment.settings?.settings!!.user_follow
            callback.fragment.meteoSeguiti = callback.fragment.settings?.settings!!.meteo_seguiti
            callback.fragment.meteoVicini = callback.fragment.settings?.settings!!.meteo_vicini

            // toMutableList creates a new list, so reordering never touches settings.spots. The
            // adapter and the swap in onMove share this one instance, which keeps them in step.
            callback.fragment.spotListSettings = callback.fragment.settings?.spots!!.toMutableList()
            callback.fragment.adapter = SpotSeguitiSettingsAdapter(
                callback.fragment.spotListSettings,
                { item -> callback.fragment.setDialog(item) })
            callback.view.findViewById<RecyclerView>(R.id.recycler_view_settings_spot_seguiti).adapter =
                callback.fragment.adapter
            callback.view.findViewById<ImageButton>(R.id.spot_da_visualizzare_add_button)
                .setOnClickListener {
                    // Adding is allowed only while fewer than five spots are listed. At size 4 the
                    // search dialog opens, and at size 5 the toast shows instead.
                    if (callback.fragment.spotListSettings.size < 5) {
                        Fragment_cerca_spot(callback.fragment, 0).show(
                            callback.fragment.context.supportFragmentManager,
                            "signature"
                        )
                    } else {
                        Toast.makeText(
                            callback.fragment.context,
                            callback.fragment.context.getString(R.string.maxium_spots_reached),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            //aggiungo callback al recycler per poter spostare gli spot tra loro
            val simpleItemTouchCallback =
                object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
                    // Dragging is limited to up and down, and swipe directions are 0. Each call
                    // swaps the two positions, so a drag from 0 to 2 that arrives as 0→1 and then
                    // 1→2 ends with the dragged spot at index 2 and the other two shifted up by
                    // one.
                    override fun onMove(
                        recyclerView: RecyclerView,
                        viewHolder: RecyclerView.ViewHolder,
                        target: RecyclerView.ViewHolder
                    ): Boolean {
                        val fromPosition = viewHolder.adapterPosition
                        val toPosition = target.adapterPosition
                        Collections.swap(
                            callback.fragment.spotListSettings,
                            fromPosition,
                            toPosition
                        )
                        // notifyItemMoved keeps the drag animation in place. Returning true tells
                        // ItemTouchHelper the move has been applied.
                        callback.fragment.adapter.notifyItemMoved(fromPosition, toPosition)
                        return true
                    }

                    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                        TODO("Not yet implemented")
                    }
                }
            val itemTouchHelper = ItemTouchHelper(simpleItemTouchCallback)
            // The helper attaches to the same recycler view whose adapter was set above.
            itemTouchHelper.attachToRecyclerView(callback.view.findViewById(R.id.recycler_view_settings_spot_seguiti))
        }
    }
