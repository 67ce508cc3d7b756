/*
 * Holds three immutable strings: id, name and iso_code_2. As a plain class, it has no value
 * equality.
 */
package it.dalneren.lineapp.Model

class Paese (
    val id: String,
    val name: String,
    val iso_code_2: String

)
