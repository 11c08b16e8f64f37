/*
 * Wraps the repository's password change in a callable action that turns its Result into a
 * settings outcome, asking the shell for a bootstrap refresh when the change succeeds.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import app.elsalor.messenger.data.auth.repository.AuthRepository
import app.elsalor.messenger.feature.settings.SecurityActionResult

/** Changes the account password. */
internal class ChangePasswordAction(
    private val authRepository: AuthRepository,
    private val onRefreshBootstrap: () -> Unit,
    private val context: Context,
) {
    /**
     * Both passwords go to the repository unchanged; on success the refresh callback runs before
     * Success is returned, and on failure the message comes from the throwable, with the localized
     * change-password string as fallback.
     */
    suspend operator fun invoke(currentPassword: String, newPassword: String): SecurityActionResult =
        authRepository.changePassword(currentPassword, newPassword).fold(
            onSuccess = {
                onRefreshBootstrap()
                SecurityActionResult.Success
            },
            onFailure = { throwable ->
                val fallback = context.getString(app.elsalor.messenger.app.R.string.shell_change_password_failed)
                SecurityActionResult.Failure(throwable.toSecurityMessage(fallback))
            },
        )
}
