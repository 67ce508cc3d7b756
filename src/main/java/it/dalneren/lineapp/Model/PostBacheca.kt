/*
 * Wraps a mutable ArrayList of Bacheca. As a data class, it compares by that list.
 */
package it.dalneren.lineapp.Model

data class PostBacheca (
        val bacheca: ArrayList<Bacheca>
)
