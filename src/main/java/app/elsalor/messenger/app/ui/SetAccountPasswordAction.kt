/*
 * Sets the account password through the repository and maps the Result to Success, after
 * requesting a bootstrap refresh, or to Failure with a message.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import app.elsalor.messenger.data.auth.repository.AuthRepository
import app.elsalor.messenger.feature.settings.SecurityActionResult

/** Sets the account password. */
internal class SetAccountPasswordAction(
    private val authRepository: AuthRepository,
    private val onRefreshBootstrap: () -> Unit,
    private val context: Context,
) {
    /**
     * The password is passed unchanged. Unlike the cloud backup action, no revision state is
     * touched. On failure the set-password string is used when the throwable yields no message of
     * its own.
     */
    suspend operator fun invoke(password: String): SecurityActionResult =
        authRepository.setAccountPassword(password).fold(
            onSuccess = {
                onRefreshBootstrap()
                SecurityActionResult.Success
            },
            onFailure = { throwable ->
                val fallback = context.getString(app.elsalor.messenger.app.R.string.shell_set_account_password_failed)
                SecurityActionResult.Failure(throwable.toSecurityMessage(fallback))
            },
        )
}
