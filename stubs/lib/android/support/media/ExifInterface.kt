// Stand-in for the support library's ExifInterface (com.android.support:exifinterface, not served here), which
// Picasso 2.71828 reads a picture file's orientation with: the members Picasso calls, answered by the served
// androidx ExifInterface.
package android.support.media

class ExifInterface(percorso: String) {
    private val exif = androidx.exifinterface.media.ExifInterface(percorso)

    fun getAttributeInt(tag: String, defaultValue: Int): Int = exif.getAttributeInt(tag, defaultValue)
}
