/*
 * Holds four mutable strings (id, tipo, nome, image) as one value with data-class equality.
 */
package it.dalneren.lineapp.UtilityClass

data class PubblicaCome(var id: String, var tipo: String, var nome: String, var image: String)
