/*
 * Tells DiffUtil how to compare two lists of comments so a RecyclerView updates only the rows that
 * changed.
 */
package it.dalneren.lineapp.UtilityClass

import androidx.recyclerview.widget.DiffUtil

import it.dalneren.lineapp.Model.Commento

class DiffCommentiCallback(private val oldList : List<Commento>, private val newList: List<Commento>  ) : DiffUtil.Callback()  {


        /**
         * Identity is id_comments, so a comment whose id changes counts as one removal and one
         * insertion.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].id_comments == newList[newItemPosition].id_comments
        }


        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        // Two comments have the same content when their text is equal
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // A change to any other field leaves that row as it is on screen.
            return oldList[oldItemPosition].testo == newList[newItemPosition].testo
        }

    }
