/*
 * Four-method callback contract: two methods take an UtenteSeguito, one takes a Scuola and one
 * takes a Spot.
 */
package it.dalneren.lineapp.Interfacce

import it.dalneren.lineapp.Model.Scuola
import it.dalneren.lineapp.Model.Spot
import it.dalneren.lineapp.Model.UtenteSeguito

interface ListenerType {
    fun UtenteSeguitoListener(u: UtenteSeguito)
    fun ScuolaListener(scuola: Scuola)
    fun UtenteSelezionatoListener(u: UtenteSeguito)
    fun SpotMeteoListener(spot: Spot)
}
