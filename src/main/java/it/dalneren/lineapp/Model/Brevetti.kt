/*
 * Pairs an esito string with a list of Brevetto entries.
 */
package it.dalneren.lineapp.Model

class Brevetti (var esito: String,
                var dati : List<Brevetto>
) {
}
