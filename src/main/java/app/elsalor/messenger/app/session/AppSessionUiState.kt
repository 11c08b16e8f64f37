package app.elsalor.messenger.app.session

import app.elsalor.messenger.data.auth.model.AuthenticatedSession
import app.elsalor.messenger.feature.auth.AuthUiState

/**
 * Session states: restore in progress, signed out with auth form state, signed in, or restore
 * failed.
 */
sealed interface AppSessionUiState {
    data object Restoring : AppSessionUiState

    data class SignedOut(val authState: AuthUiState) : AppSessionUiState

    data class Authenticated(val session: AuthenticatedSession) : AppSessionUiState

    data class RestoreFailed(val message: String) : AppSessionUiState
}
