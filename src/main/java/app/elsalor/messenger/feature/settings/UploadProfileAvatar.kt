/*
 * Uploads an avatar through the supplied callback and reports the outcome through Compose state: a
 * saving flag, a status message and an avatar URL override.
 */
package app.elsalor.messenger.feature.settings

import android.net.Uri

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun uploadProfileAvatar(
    onUploadAvatar: suspend (Uri) -> String?,
    uri: Uri,
    avatarUpdatedMessage: String,
    avatarUpdateFailedMessage: String,
    isSavingAvatar: MutableState<Boolean>,
    profileMessage: MutableState<String?>,
    avatarUrlOverride: MutableState<String?>
) {
    isSavingAvatar.value = true
    profileMessage.value = null
    try {
        val avatarUrl = onUploadAvatar(uri)
        // A null URL counts as failure and leaves any earlier override unchanged.
        if (avatarUrl != null) {
            avatarUrlOverride.value = avatarUrl
            profileMessage.value = avatarUpdatedMessage
        } else {
            profileMessage.value = avatarUpdateFailedMessage
        }
    } catch (error: CancellationException) {
        // Cancellation is propagated as a fresh exception
        throw CancellationException()
    } catch (error: Exception) {
        profileMessage.value = avatarUpdateFailedMessage
    } finally {
        // Runs after success, failure or cancellation alike, so the saving flag is always cleared.
        isSavingAvatar.value = false
    }
}
