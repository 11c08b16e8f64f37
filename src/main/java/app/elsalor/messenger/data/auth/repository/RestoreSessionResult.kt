/*
 * Represents the four possible outcomes of restoring a stored session, where only success carries
 * the session itself.
 */
package app.elsalor.messenger.data.auth.repository

import app.elsalor.messenger.data.auth.model.AuthenticatedSession

sealed interface RestoreSessionResult {
    data object NoSession : RestoreSessionResult
    data class Success(val session: AuthenticatedSession) : RestoreSessionResult
    data class Expired(val message: String) : RestoreSessionResult
    data class Failure(val message: String) : RestoreSessionResult
}
