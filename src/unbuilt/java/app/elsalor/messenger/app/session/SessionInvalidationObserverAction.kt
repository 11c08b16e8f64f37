/*
 * Ends the session only when the invalidated token matches the authenticated or cloud-password
 * session, then shows an expiry message while signed out.
 */
package app.elsalor.messenger.app.session

import app.elsalor.messenger.feature.auth.AuthUiState

internal suspend fun SessionViewModel.sessionInvalidationObserverAction(token: String) {
    val activeSessionMatches = when (val current = _uiState.value) {
        is AppSessionUiState.Authenticated -> current.session.token == token
        is AppSessionUiState.CloudPasswordRequired -> current.session.token == token
        else -> false
    }
    if (activeSessionMatches) {
        generation += 1
        onSessionEnded()
        _uiState.value = AppSessionUiState.SignedOut(
            AuthUiState(infoMessage = "Сессия истекла. Войдите снова, чтобы продолжить."),
        )
        // Unlike the deletion path, a non-matching token is not expired here.
        authRepository.expireSession(token)
    }
}
