package app.elsalor.messenger.app.session

import app.elsalor.messenger.data.auth.model.AuthenticatedSession
import app.elsalor.messenger.feature.auth.AuthUiState
import app.elsalor.messenger.feature.auth.CloudPasswordMode

/**
 * Session states: restore in progress, signed out with auth form state, signed in but waiting for
 * the cloud password, signed in, or restore failed.
 */
sealed interface AppSessionUiState {
    data object Restoring : AppSessionUiState

    data class SignedOut(val authState: AuthUiState) : AppSessionUiState

    data class Authenticated(val session: AuthenticatedSession) : AppSessionUiState

    data class CloudPasswordRequired(
        val session: AuthenticatedSession,
        val mode: CloudPasswordMode,
        val isSubmitting: Boolean = false,
        val error: String? = null,
    ) : AppSessionUiState

    data class RestoreFailed(val message: String) : AppSessionUiState
}
