/*
 * Single-method callback that delivers a non-null Commento through apriPopUp.
 */
package it.dalneren.lineapp.Interfacce

import it.dalneren.lineapp.Model.Commento

interface CommentoClickListener {
    fun apriPopUp(commento: Commento)
}
