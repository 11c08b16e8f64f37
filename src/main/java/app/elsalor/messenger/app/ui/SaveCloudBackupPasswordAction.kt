/*
 * Saves the cloud backup password through the repository and, on success, requests a bootstrap
 * refresh and increments a shared key revision counter so readers of that state can react.
 * Failures become a Failure carrying a message taken from the throwable or a localized fallback.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.elsalor.messenger.data.auth.repository.AuthRepository
import app.elsalor.messenger.feature.settings.SecurityActionResult

/** Saves the cloud backup password and bumps the local key revision. */
internal class SaveCloudBackupPasswordAction(
    private val authRepository: AuthRepository,
    private val onRefreshBootstrap: () -> Unit,
    private val securityLocalKeyRevisionState: MutableState<Int>,
    private val context: Context,
) {
    /**
     * Both strings go to the repository as given. The revision changes only on success, after the
     * refresh is requested; for example 3 becomes 4. On failure the revision stays as it was, and
     * the cloud-backup failure string is the fallback message.
     */
    suspend operator fun invoke(password: String, confirmation: String): SecurityActionResult =
        authRepository.saveCloudBackupPassword(password, confirmation).fold(
            onSuccess = {
                onRefreshBootstrap()
                securityLocalKeyRevisionState.value += 1
                SecurityActionResult.Success
            },
            onFailure = { throwable ->
                val fallback = context.getString(app.elsalor.messenger.app.R.string.shell_cloud_backup_password_failed)
                SecurityActionResult.Failure(throwable.toSecurityMessage(fallback))
            },
        )
}
