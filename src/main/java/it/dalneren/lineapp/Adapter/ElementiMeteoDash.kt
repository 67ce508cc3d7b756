package it.dalneren.lineapp.Adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Groups one weather dashboard entry's views: date, icon, minimum, separator and maximum.
 */
class ElementiMeteoDash(val data:TextView,val smile:ImageView,val min:TextView,val separatore:View,val max:TextView) {
}
