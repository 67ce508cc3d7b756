/*
 * Six-method callback contract: five methods take a Segnalazione, while apriSpot takes only a
 * String id.
 */
package it.dalneren.lineapp.Interfacce

import it.dalneren.lineapp.Model.Segnalazione

interface SegnalazioniClickListener {
    fun apriImmagine(segnalazione: Segnalazione)
    fun apriCommenti(segnalazione: Segnalazione)
    fun apriProfilo(segnalazione: Segnalazione)
    fun apriLike(segnalazione: Segnalazione)
    fun cancellaSegnalazione(segnalazione: Segnalazione)
    fun apriSpot(id: String)
}
