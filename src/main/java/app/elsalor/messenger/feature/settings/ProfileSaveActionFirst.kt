/*
 * Bundles everything a profile save needs into a no-argument function object, so each call
 * forwards the captured callback, coroutine scope, messages and state holders to saveProfile. The
 * MutableState fields are the caller's own holders, so whatever saveProfile writes is what the
 * observing UI shows.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

private class ProfileSaveActionFirst(
    private val onSaveProfile: suspend (String, String, String, String) -> SecurityActionResult,
    private val nameEmptyErrorMessage: String,
    private val scope: CoroutineScope,
    private val displayName: MutableState<String>,
    private val profileMessage: MutableState<String?>,
    private val profileSavedMessage: String,
    private val isSavingProfile: MutableState<Boolean>,
    private val bio: MutableState<String>,
    private val email: MutableState<String>,
    private val phone: MutableState<String>,
    private val isEditing: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = saveProfile(onSaveProfile, nameEmptyErrorMessage, scope, displayName, profileMessage, profileSavedMessage, isSavingProfile, bio, email, phone, isEditing)
}
