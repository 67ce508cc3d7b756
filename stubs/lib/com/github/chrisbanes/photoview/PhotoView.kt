// Stand-in for PhotoView (com.github.chrisbanes.photoview.PhotoView, a zoomable ImageView; not served here):
// a plain ImageView that inflates from layouts. The app only uses ImageView members on it (imageMatrix,
// drawable, visibility), so no zoom is done.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

open class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ImageView(context, attrs, defStyle)
