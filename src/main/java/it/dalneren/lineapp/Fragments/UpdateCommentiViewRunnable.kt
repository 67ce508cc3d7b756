/*
 * CaricaCommentiCallback posts this after the comments are parsed. It attaches the fragment's
 * adapter to the comments RecyclerView and scrolls to the last item. It copies the adapter's item
 * count into the post or report. It then resets the comment input: text cleared, send and cancel
 * buttons hidden, focus and keyboard dropped, progress bar hidden.
 */
package it.dalneren.lineapp.Fragments

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import it.dalneren.lineapp.R

internal class UpdateCommentiViewRunnable(private val callback: CaricaCommentiCallback) : Runnable {
    override fun run() {
        callback.view.findViewById<RecyclerView>(R.id.recycler_view_commenti).setHasFixedSize(true)
        // suppressLayout(true) holds back layout passes on this RecyclerView until it is called
        // again with false.
        callback.view.findViewById<RecyclerView>(R.id.recycler_view_commenti).suppressLayout(true)
        callback.view.findViewById<RecyclerView>(R.id.recycler_view_commenti).layoutManager = LinearLayoutManager(callback.fragment.context)
        callback.view.findViewById<RecyclerView>(R.id.recycler_view_commenti).adapter = callback.fragment.adapter

        if (callback.fragment.adapter != null) {
            // Scrolling needs at least two items; with 3 items it scrolls to position 2, the last
            // one.
            if (callback.fragment.adapter?.itemCount!! > 1) {
                callback.view.findViewById<RecyclerView>(R.id.recycler_view_commenti).smoothScrollToPosition(callback.fragment.adapter!!.itemCount - 1)
            }

            // As in CancellaCommentoCallback, the post and report counts are taken from the
            // adapter's size.
            if (callback.fragment.post != null) {
                callback.fragment.post!!.numero_commenti = callback.fragment.adapter?.itemCount!!
            }
            if (callback.fragment.segnalazione != null) {
                callback.fragment.segnalazione!!.numero_commenti = callback.fragment.adapter?.itemCount!!
            }
        }

        // The input is reset even when the adapter is null, so the progress bar is still hidden at
        // the end.
        callback.view.findViewById<EditText>(R.id.edit_text_testo_commento_gallery).text.clear()
        callback.view.findViewById<ImageButton>(R.id.button_invia_commento_gallery).visibility = View.GONE
        callback.view.findViewById<ImageButton>(R.id.button_annulla_commento_gallery).visibility = View.GONE
        callback.view.findViewById<EditText>(R.id.edit_text_testo_commento_gallery).clearFocus()
        callback.fragment.hideKeyboard(callback.view)
        val progressBar: ProgressBar = callback.view.findViewById(R.id.progress_bar_commenti_gallery)
        progressBar.visibility = View.GONE
    }
}
