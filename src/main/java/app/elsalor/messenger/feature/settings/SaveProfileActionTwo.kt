/*
 * Holds the same thirteen inputs as SaveProfileAction in a separate class with identical fields.
 * These are four text states, the saving, failed and editing flags, the message state with its
 * saved, failed and empty-name texts, a coroutine scope and the suspending save call. Each invoke
 * makes exactly one saveProfile call with all thirteen values.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Same wiring as SaveProfileAction: a () -> Unit that delegates the whole profile form to
 * saveProfile.
 */
internal class SaveProfileActionTwo(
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
     * invoke is not suspending, so onSaveProfile cannot be called directly here and saveProfile
     * receives the scope alongside it.
     */
    override fun invoke() {
            // Named arguments keep the many same-typed String and MutableState parameters from
            // being swapped.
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
