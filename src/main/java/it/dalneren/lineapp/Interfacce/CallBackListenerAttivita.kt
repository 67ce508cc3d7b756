/*
 * Single-method callback that hands the implementer the Attivita passed to doClick.
 */
package it.dalneren.lineapp.Interfacce

import it.dalneren.lineapp.Model.Attivita

interface CallBackListenerAttivita  {
    fun doClick(attivita: Attivita)
}
