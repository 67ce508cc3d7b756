/*
 * Tells DiffUtil how the board list changed between two snapshots. Two rows are the same item when
 * their ids match, and unchanged when text, school id, post type, both thumbnails, comment count,
 * like count and file count all match. A change only in other fields, such as flag_like_utente or
 * the author name, does not on its own cause a row to be redrawn.
 */
package it.dalneren.lineapp.Adapter

import androidx.recyclerview.widget.DiffUtil

import it.dalneren.lineapp.Model.Bacheca

class BachecaDiffCallback(private val oldList: MutableList<Bacheca>, private val newList: MutableList<Bacheca>) : DiffUtil.Callback(){
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].id == newList[newItemPosition].id
    }

    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].testo == newList[newItemPosition].testo
                && oldList[oldItemPosition].pubblicacome_id_scuola == newList[newItemPosition].pubblicacome_id_scuola
                && oldList[oldItemPosition].tipo_post == newList[newItemPosition].tipo_post
                && oldList[oldItemPosition].thumb == newList[newItemPosition].thumb
                && oldList[oldItemPosition].thumb_video == newList[newItemPosition].thumb_video
                && oldList[oldItemPosition].numero_commenti == newList[newItemPosition].numero_commenti
                && oldList[oldItemPosition].count_like == newList[newItemPosition].count_like
                && oldList[oldItemPosition].qty_files == newList[newItemPosition].qty_files
    }


}
