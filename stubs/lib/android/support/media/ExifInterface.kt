// Stand-in for the support library's android.support.media.ExifInterface, which Picasso 2.71828 calls to read the
// orientation of a local picture (file:// loads). A Gradle build's Jetifier would point Picasso at androidx's
// ExifInterface; this Maven build runs no Jetifier, so this class hands the calls the library makes to it.
package android.support.media

class ExifInterface(path: String) {
    private val exif = androidx.exifinterface.media.ExifInterface(path)

    fun getAttributeInt(tag: String, defaultValue: Int): Int = exif.getAttributeInt(tag, defaultValue)
}
