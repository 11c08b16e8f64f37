/*
 * Wraps a profile form's Compose states, message texts and save callback into one no-argument
 * function object, so it can be passed wherever a () -> Unit handler is expected. Invoking it
 * forwards every captured value by name to saveProfile, together with the coroutine scope and the
 * suspending onSaveProfile call that takes four strings.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SaveProfileAction(
    private val onSaveProfile: suspend (String, String, String, String) -> SecurityActionResult,
    private val nameEmptyErrorMessage: String,
    private val scope: CoroutineScope,
    private val displayName: MutableState<String>,
    private val profileFailed: MutableState<Boolean>,
    private val profileMessage: MutableState<String>,
    private val profileSavedMessage: String,
    private val profileFailedMessage: String,
    private val isSavingProfile: MutableState<Boolean>,
    private val bio: MutableState<String>,
    private val email: MutableState<String>,
    private val phone: MutableState<String>,
    private val isEditing: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Passes the state holders rather than their current values, so the form fields are not read
     * until saveProfile runs.
     */
    override fun invoke() {
            saveProfile(
            onSaveProfile = onSaveProfile,
            nameEmptyErrorMessage = nameEmptyErrorMessage,
            scope = scope,
            displayName = displayName,
            profileFailed = profileFailed,
            profileMessage = profileMessage,
            profileSavedMessage = profileSavedMessage,
            profileFailedMessage = profileFailedMessage,
            isSavingProfile = isSavingProfile,
            bio = bio,
            email = email,
            phone = phone,
            isEditing = isEditing,
        )
            }
}
