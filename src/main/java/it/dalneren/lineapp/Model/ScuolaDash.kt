/*
 * Flat school summary in which every field, flags and followers included, is a mutable String.
 */
package it.dalneren.lineapp.Model

class ScuolaDash(var id_scuola: String, var nome_scuola: String, var logo_scuola: String, var flag_federazione: String, var flag_adaptive: String, var country: String, var region: String, var subregion: String, var followers: String)
