package it.dalneren.lineapp.Adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

/**
 * Groups one weather dashboard entry's views: date, icon, maximum, separator and minimum.
 */
class ElementiMeteoDash(val data:TextView,val smile:ImageView,val max:TextView,val separatore:View,val min:TextView) {
}
