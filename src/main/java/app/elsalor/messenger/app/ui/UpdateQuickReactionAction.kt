/*
 * Saves the chosen quick-reaction emoji through the auth repository and maps the Result to a
 * SecurityActionResult. Bootstrap state is refreshed only on success.
 */
package app.elsalor.messenger.app.ui

import android.content.Context

import app.elsalor.messenger.app.R
import app.elsalor.messenger.data.auth.repository.AuthRepository
import app.elsalor.messenger.feature.settings.SecurityActionResult

internal class UpdateQuickReactionAction(
    private val authRepository: AuthRepository,
    private val onRefreshBootstrap: () -> Unit,
    private val context: Context,
) {
    suspend operator fun invoke(emoji: String): SecurityActionResult {
        // The returns inside fold leave invoke directly. Any failed Result becomes Failure, with
        // the localized text handed to toSecurityMessage.
        authRepository.updateQuickReactionEmoji(emoji).fold(
            onSuccess = {
                onRefreshBootstrap()
                return SecurityActionResult.Success
            },
            onFailure = { error ->
                return SecurityActionResult.Failure(
                    error.toSecurityMessage(
                        context.getString(R.string.shell_update_quick_reaction_failed)
                    )
                )
            },
        )
    }
}
