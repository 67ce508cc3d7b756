package it.dalneren.lineapp.UtilityClass

/**
 * This enum class indicate the environment in which the app runs.
 */

enum class Ambiente {
    /**
     * Constant order fixes each ordinal, so new values belong at the end.
     */
    SVILUPPO,
    PREPRODUZIONE,
    PRODUZIONE,
}
