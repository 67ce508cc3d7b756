package it.dalneren.lineapp.UtilityClass

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Bitmaps kept in memory by URL (or by a key such as "avatar_utente"), up to an eighth of the heap.
 */
class ImageCache private constructor() {

    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
    }

    companion object {
        private val istanza = ImageCache()
        fun getInstance(): ImageCache = istanza
    }

    fun retrieveBitmapFromCache(chiave: String): Bitmap? = cache.get(chiave)

    fun saveBitmapToCahche(chiave: String, bitmap: Bitmap?) {
        if (bitmap == null) cache.remove(chiave) else cache.put(chiave, bitmap)
    }
}
