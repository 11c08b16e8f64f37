/*
 * Handles an account-deletion notice: each owner is acted on once, and if the token belongs to the
 * session on screen, per-session state is reset and the UI becomes signed out with the deletion
 * message. The token is expired in every case.
 */
package app.elsalor.messenger.app.session

import app.elsalor.messenger.data.auth.repository.AuthRepository
import app.elsalor.messenger.feature.auth.AuthUiState

internal suspend fun SessionViewModel.sessionDeletionObserverAction(owner: String, token: String) {
    // Set.add returns false for an owner already seen, so repeated notices are ignored.
    if (!deletedOwners.add(owner)) return
    val activeSessionMatches = when (val current = _uiState.value) {
        is AppSessionUiState.Authenticated -> current.session.token == token
        is AppSessionUiState.CloudPasswordRequired -> current.session.token == token
        else -> false
    }
    if (activeSessionMatches) {
        generation += 1
        pendingGoogleIdToken = null
        receiptToken = null
        confirmedMessageReads.clear()
        onSessionEnded()
        _uiState.value = AppSessionUiState.SignedOut(
            AuthUiState(infoMessage = accountDeletedMessage),
        )
    }
    authRepository.expireSession(token)
    // runCatching keeps a throwing onAccountDeleted from skipping the credential cleanup below.
    runCatching { onAccountDeleted(owner) }
    // Checks the state after the update, so it also covers a UI that was already signed out.
    if (_uiState.value is AppSessionUiState.SignedOut) {
        clearGoogleCredentialStateQuietly()
    }
}
