/*
 * Mutable holder of seven non-null String properties, all set through the primary constructor.
 */
package it.dalneren.lineapp.Model

class Attivita(var testo: String, var avatar:String,var tipo:String , var id:String,var link:String,var id_comunicazione:String,var datatempo:String)
