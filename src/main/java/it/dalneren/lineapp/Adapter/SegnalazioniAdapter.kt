package it.dalneren.lineapp.Adapter

/**
 * These are row kind codes. The two values must stay distinct for the kinds to be told apart.
 */
private const val TIPO_SEGNALAZIONE = 0
private const val TIPO_PREVISIONE = 1
