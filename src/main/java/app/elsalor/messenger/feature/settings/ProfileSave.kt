/*
 * Two variants of the profile save flow follow the same sequence. Each skips the call if a save is
 * already running and refuses a blank name locally. Otherwise it marks saving, clears the old
 * message, and calls onSaveProfile with the four trimmed fields in the caller's scope. The first
 * variant reports failure through a separate profileFailed flag and falls back to a fixed text
 * when the returned message is blank; the second keeps one nullable message and shows the failure
 * text as returned. In both, isSavingProfile is reset in finally, so a call that throws also makes
 * saving possible again.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Saves the profile form (name, bio, e-mail, phone, trimmed). A blank name is refused with
 * nameEmptyErrorMessage before anything is sent; success leaves edit mode.
 */
internal fun saveProfile(
    onSaveProfile: suspend (String, String, String, String) -> SecurityActionResult,
    nameEmptyErrorMessage: String,
    scope: CoroutineScope,
    displayName: MutableState<String>,
    profileFailed: MutableState<Boolean>,
    profileMessage: MutableState<String>,
    profileSavedMessage: String,
    profileFailedMessage: String,
    isSavingProfile: MutableState<Boolean>,
    bio: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    isEditing: MutableState<Boolean>,
) {
    // A second call while a save is in flight returns without sending anything.
    if (isSavingProfile.value) return
    // A name made only of spaces is blank too, so it is stopped here and never trimmed to an empty
    // string and sent.
    if (displayName.value.isBlank()) {
        profileFailed.value = true
        profileMessage.value = nameEmptyErrorMessage
        return
    }
    isSavingProfile.value = true
    profileFailed.value = false
    profileMessage.value = ""
    scope.launch {
        try {
            // Values are read when the coroutine runs, not when save was tapped. "  Ann " is sent
            // as "Ann".
            when (val result = onSaveProfile(displayName.value.trim(), bio.value.trim(), email.value.trim(), phone.value.trim())) {
                SecurityActionResult.Success -> {
                    profileMessage.value = profileSavedMessage
                    isEditing.value = false
                }
                is SecurityActionResult.Failure -> {
                    profileFailed.value = true
                    // A Failure with a blank message, such as "" or "  ", shows
                    // profileFailedMessage instead.
                    profileMessage.value = result.message.ifBlank { profileFailedMessage }
                }
            }
        } finally {
            isSavingProfile.value = false
        }
    }
}

/** The same save for forms that show one optional message, the failure text included. */
internal fun saveProfile(
    onSaveProfile: suspend (String, String, String, String) -> SecurityActionResult,
    nameEmptyErrorMessage: String,
    scope: CoroutineScope,
    displayName: MutableState<String>,
    profileMessage: MutableState<String?>,
    profileSavedMessage: String,
    isSavingProfile: MutableState<Boolean>,
    bio: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    isEditing: MutableState<Boolean>,
) {
    if (isSavingProfile.value) return
    if (displayName.value.isBlank()) {
        profileMessage.value = nameEmptyErrorMessage
        return
    }
    isSavingProfile.value = true
    // null hides any earlier message while the request runs.
    profileMessage.value = null
    scope.launch {
        try {
            when (val result = onSaveProfile(displayName.value.trim(), bio.value.trim(), email.value.trim(), phone.value.trim())) {
                SecurityActionResult.Success -> {
                    profileMessage.value = profileSavedMessage
                    isEditing.value = false
                }
                is SecurityActionResult.Failure -> profileMessage.value = result.message
            }
        } finally {
            isSavingProfile.value = false
        }
    }
}
