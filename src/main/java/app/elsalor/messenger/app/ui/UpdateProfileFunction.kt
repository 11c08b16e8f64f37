/*
 * Adapts SessionViewModel.updateProfile into a suspend function value taking first name, last
 * name, bio and website, and reporting a SecurityActionResult instead of a Result.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.app.ElsalorNativeApplication
import app.elsalor.messenger.app.R
import app.elsalor.messenger.app.session.SessionViewModel
import app.elsalor.messenger.feature.settings.SecurityActionResult

private class UpdateProfileFunction(
    private val sessionViewModel: SessionViewModel,
    private val applicationContext: ElsalorNativeApplication,
) : suspend (String, String, String, String) -> SecurityActionResult {
    override suspend fun invoke(
        firstName: String,
        lastName: String,
        bio: String,
        website: String,
    ): SecurityActionResult {
        // Success carries no data; on failure the throwable is turned into a message by
        // toSecurityMessage, with the localized shell_update_profile_failed string passed to it.
        return sessionViewModel.updateProfile(firstName, lastName, bio, website)
            .fold(
                onSuccess = { SecurityActionResult.Success },
                onFailure = { failure ->
                    SecurityActionResult.Failure(
                        failure.toSecurityMessage(applicationContext.getString(R.string.shell_update_profile_failed)),
                    )
                },
            )
    }
}
