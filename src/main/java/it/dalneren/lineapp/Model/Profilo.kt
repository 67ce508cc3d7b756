/*
 * Holds eleven mutable fields. Only tipo_ambassador and setup are Int; numero_followers,
 * numero_following and the flag_ fields stay String.
 */
package it.dalneren.lineapp.Model

class Profilo(
    var nome: String,
    var foto_profilo: String,
    var livello_surf: String,
    var segnalazioni: String,
    var tipo_ambassador: Int,
    var numero_previsioni: String,
    var flag_dashboard_campanella: String,
    var flag_coach: String,
    var numero_followers: String,
    var numero_following: String,
    var setup: Int
)
