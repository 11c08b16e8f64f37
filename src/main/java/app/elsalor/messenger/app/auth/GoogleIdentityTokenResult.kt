/*
 * Outcome of a Google ID-token request: the token, a user-facing failure message, or a user
 * cancellation.
 */
package app.elsalor.messenger.app.auth

sealed interface GoogleIdentityTokenResult {
    data class Success(val idToken: String) : GoogleIdentityTokenResult
    data class Failure(val message: String) : GoogleIdentityTokenResult
    data object Canceled : GoogleIdentityTokenResult
}
