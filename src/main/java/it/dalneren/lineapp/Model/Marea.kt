/*
 * Holds altezza, orario and tipo as text, compared by value as a data class.
 */
package it.dalneren.lineapp.Model

data class Marea(
    var altezza:String,
    var orario:String,
    var tipo:String)
{
}
