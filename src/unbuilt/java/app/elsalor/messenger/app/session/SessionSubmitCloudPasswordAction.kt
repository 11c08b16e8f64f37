/*
 * Sends the cloud password for the gate's mode, restores the session and chooses the next UI
 * state. The caller passes the submitting state it set, and after each suspending repository call
 * the function stops unless that exact instance is still current, so a stale result never
 * overwrites newer UI.
 */
package app.elsalor.messenger.app.session

import app.elsalor.messenger.data.auth.repository.RestoreSessionResult
import app.elsalor.messenger.feature.auth.AuthUiState
import app.elsalor.messenger.feature.auth.CloudPasswordMode

import kotlin.Result

internal suspend fun SessionViewModel.sessionSubmitCloudPasswordAction(
    current: AppSessionUiState.CloudPasswordRequired,
    password: String,
    submitting: AppSessionUiState.CloudPasswordRequired,
) {
    val unlockResult = when (current.mode) {
        CloudPasswordMode.Unlock -> authRepository.restoreE2eeBackup(password)
        CloudPasswordMode.Setup -> authRepository.saveCloudBackupPassword(password)
        // Unavailable mode has nothing to unlock, so it goes straight to restoring.
        CloudPasswordMode.Unavailable -> Result.success(Unit)
    }
    // Identity check: an equal but newly built state still counts as changed.
    if (_uiState.value !== submitting) return
    unlockResult.onFailure { error ->
        _uiState.value = current.copy(errorMessage = error.message)
        return
    }

    val result = authRepository.restoreSession(
        allowUnavailableCloudBackup = current.mode == CloudPasswordMode.Unavailable,
    )
    // The state may have changed while the session was being restored.
    if (_uiState.value !== submitting) return
    when (result) {
        is RestoreSessionResult.Success -> {
            // In Unavailable mode the restored session goes back through cloudPasswordGate rather
            // than straight to Authenticated.
            _uiState.value = if (current.mode == CloudPasswordMode.Unavailable) {
                cloudPasswordGate(result.session)
            } else {
                AppSessionUiState.Authenticated(result.session)
            }
        }

        is RestoreSessionResult.Expired,
        RestoreSessionResult.NoSession,
        -> _uiState.value = AppSessionUiState.SignedOut(AuthUiState())

        is RestoreSessionResult.Failure -> {
            // Unavailable mode stays on the password screen with the message; other modes show
            // RestoreFailed.
            _uiState.value = if (current.mode == CloudPasswordMode.Unavailable) {
                current.copy(errorMessage = result.message)
            } else {
                AppSessionUiState.RestoreFailed(result.message)
            }
        }
    }
}
