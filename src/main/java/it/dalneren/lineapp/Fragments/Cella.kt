/*
 * Groups one cell's six views, four TextView and two ImageView, all mutable so callers can rebind
 * them.
 */
package it.dalneren.lineapp.Fragments

import android.widget.ImageView
import android.widget.TextView

class Cella (var giorno:TextView,
             var mare:TextView,
             var dir_mare:ImageView,
             var periodo:TextView,
             var vento:TextView,
             var dir_vento:ImageView)
