/*
 * Saves profile edits through the session view model and turns the outcome into a result for the
 * settings feature.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.app.ElsalorNativeApplication
import app.elsalor.messenger.app.R
import app.elsalor.messenger.app.session.SessionViewModel
import app.elsalor.messenger.feature.settings.SecurityActionResult

internal class ProfileUpdateAction(
    private val sessionViewModel: SessionViewModel,
    private val application: ElsalorNativeApplication,
) {
    suspend operator fun invoke(
        username: String,
        firstName: String,
        lastName: String,
        bio: String,
    ): SecurityActionResult =
        sessionViewModel.updateProfile(username, firstName, lastName, bio)
            .fold(
                onSuccess = { SecurityActionResult.Success },
                onFailure = { error ->
                    SecurityActionResult.Failure(
                        error.toSecurityMessage(application.getString(R.string.shell_update_profile_failed)),
                    )
                },
            )
}
