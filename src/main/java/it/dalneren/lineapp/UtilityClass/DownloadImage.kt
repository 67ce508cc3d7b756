/*
 * Loads an image from a URL into an ImageView off the main thread. doInBackground first asks
 * ImageCache by URL, and otherwise downloads, decodes and caches the bitmap. onPostExecute then
 * shows the result and hides the progress bar.
 */
package it.dalneren.lineapp.UtilityClass

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import java.net.URL

class DownloadImage(var bmImage: ImageView, var progressBar: ProgressBar?) : AsyncTask<String, Void, Bitmap>() {


    override fun onPostExecute(result: Bitmap?) {
        bmImage.setImageBitmap(result)
        progressBar?.visibility = View.GONE
        bmImage.visibility = View.VISIBLE

    }

    override fun onProgressUpdate(vararg values: Void?) {
        super.onProgressUpdate(*values)
        progressBar?.visibility = View.VISIBLE

    }

    override fun doInBackground(vararg urls: String?): Bitmap? {
        // Only the first URL is used.
        val urlDisplay = urls[0]
        var bitmap: Bitmap? = null
        try {
            bitmap = ImageCache.getInstance().retrieveBitmapFromCache(urlDisplay!!)
            if (bitmap == null) {
                val `in` = URL(urlDisplay).openStream()
                bitmap = BitmapFactory.decodeStream(`in`)
                ImageCache.getInstance().saveBitmapToCahche(urlDisplay, bitmap)
            }
        } catch (e: Exception) {
        }
        return bitmap
    }
}
