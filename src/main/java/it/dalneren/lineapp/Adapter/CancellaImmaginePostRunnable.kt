package it.dalneren.lineapp.Adapter

import android.widget.Toast

import it.dalneren.lineapp.R

/**
 * On the main thread after a stored medium was deleted: the thumbnail goes, the post counts one
 * file less and is handed to the adapter's callBack, so the screen showing it can update.
 */
class CancellaImmaginePostRunnable(private val callback: CancellaImmaginePostCallback, private val riuscito: Boolean) : Runnable {
    override fun run() {
        val adapter = callback.adapter
        if (!riuscito) {
            Toast.makeText(adapter.context, adapter.context.getString(R.string.request_error), Toast.LENGTH_SHORT).show()
            return
        }
        val indice = adapter.listaImmagini.indexOf(callback.fileUpload)
        if (indice >= 0) {
            adapter.listaImmagini.removeAt(indice)
            adapter.notifyItemRemoved(indice)
        }
        adapter.post?.let {
            it.qty_files = it.qty_files - 1
            adapter.callBack.onDataReceived(it)
        }
    }
}
