package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Packs the profile-save callback, scope, message texts and shared Compose state into a
 * no-argument function object whose every invocation delegates to saveProfile. Because the state
 * holders are shared, saveProfile's updates to fields such as isSavingProfile or profileMessage
 * reach the UI directly.
 */
private class ProfileSaveActionSecond(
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
