/*
 * Mutable holder for a sponsor's presence flag, name, logo and link.
 */
package it.dalneren.lineapp.Model

class Sponsor(
    var presenza: Boolean,
    var nome: String,
    var logo: String,
    var link: String
)
