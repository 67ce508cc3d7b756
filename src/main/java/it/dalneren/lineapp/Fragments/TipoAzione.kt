/*
 * Two constants, PICK and TAKE, with no fields or methods.
 */
package it.dalneren.lineapp.Fragments

enum class TipoAzione {
    PICK, TAKE
}
