/*
 * Wraps a row View so CommentoAdapter can look up its child views.
 */
package it.dalneren.lineapp.Adapter

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class CustomViewHolder(val view:View):RecyclerView.ViewHolder(view) {

}
