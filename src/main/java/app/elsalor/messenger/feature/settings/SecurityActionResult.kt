package app.elsalor.messenger.feature.settings

/** Outcome of a profile or security action; a failure carries the message to show. */
sealed interface SecurityActionResult {
    data object Success : SecurityActionResult
    data class Failure(val message: String) : SecurityActionResult
}
