/*
 * Wraps a single read-only list of News under bacheca.
 */
package it.dalneren.lineapp.Model

class Community (
    val  bacheca: List<News>
) {}
