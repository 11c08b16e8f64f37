/*
 * Restores end-to-end encryption keys from secret material the user supplies. The repository's
 * Result becomes a SecurityActionResult for the settings feature. Success refreshes bootstrap
 * state and bumps a shared key revision counter. Failure produces a message built with a localized
 * fallback.
 */
package app.elsalor.messenger.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.app.R
import app.elsalor.messenger.data.auth.repository.AuthRepository
import app.elsalor.messenger.feature.settings.SecurityActionResult

internal class RestoreE2eeBackupAction(
    private val authRepository: AuthRepository,
    private val onRefreshBootstrap: () -> Unit,
    private val securityLocalKeyRevision: MutableState<Int>,
    private val context: Context,
) {
    suspend operator fun invoke(secretMaterial: String): SecurityActionResult {
        // The returns inside fold's lambdas leave invoke directly, which is possible because fold
        // is inline.
        authRepository.restoreE2eeBackup(secretMaterial).fold(
            onSuccess = {
                onRefreshBootstrap()
                securityLocalKeyRevision.value = securityLocalKeyRevision.value + 1
                return SecurityActionResult.Success
            },
            onFailure = { error ->
                val restoreFailed = context.getString(R.string.shell_restore_e2ee_backup_failed)
                return SecurityActionResult.Failure(error.toSecurityMessage(restoreFailed))
            },
        )
    }
}
