/*
 * Holds twelve answers as mutable strings, including numeric-sounding ones like peso and anni,
 * with data-class equality, copy and toString.
 */
package it.dalneren.lineapp.Model

data class Questions(
        var livello_surf: String,
        var stance: String,
        var tipo_spot: String,
        var tipo_onda: String,
        var tipo_tavola: String,
        var tipo_fondale: String,
        var num_surf_mese: String,
        var spot_preferito: String,
        var localita_preferita: String,
        var peso: String,
        var altezza: String,
        var anni: String
)
