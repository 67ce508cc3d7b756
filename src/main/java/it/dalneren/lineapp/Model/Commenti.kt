/*
 * Groups an esito string with Bacheca, Segnalazione and Commento lists; only commenti is mutable.
 */
package it.dalneren.lineapp.Model

class Commenti (var esito: String,
                var bacheca : List<Bacheca>,
                var segnalazione : List<Segnalazione>,
                var commenti : MutableList<Commento>
) {
}
