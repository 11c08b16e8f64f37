/*
 * Models the four possible outcomes of an authentication action: a session on success, or a
 * message for pending, failure or missing-username cases.
 */
package app.elsalor.messenger.data.auth.repository

import app.elsalor.messenger.data.auth.model.AuthenticatedSession

sealed interface AuthActionResult {
    data class Success(
        val session: AuthenticatedSession,
    ) : AuthActionResult

    data class PendingStoredSession(
        val message: String,
    ) : AuthActionResult

    data class Failure(
        val message: String,
    ) : AuthActionResult

    data class UsernameRequired(
        val message: String,
    ) : AuthActionResult
}
