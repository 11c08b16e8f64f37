/*
 * Saves a group or channel settings form: a newly picked avatar is uploaded first, then only
 * changed profile fields are sent, then permissions for groups or comment settings for channels,
 * and onDismiss runs on success. The passed Compose state holders carry the saving flag, error
 * text and upload progress. Any exception skips the remaining calls and records an error message,
 * and the saving flag is cleared in every case.
 */
package app.elsalor.messenger.feature.chat

import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.ChannelCommentSettings
import app.elsalor.messenger.core.common.model.GroupPermissions

internal suspend fun saveGroupSettings(
    onUploadAvatar: suspend (Uri, String, (Float) -> Unit) -> String?,
    onUpdateGroup: suspend (String?, String?, String?, String?, Boolean?, Boolean?) -> Unit,
    isChannel: Boolean,
    onUpdatePermissions: suspend (GroupPermissions) -> Unit,
    onUpdateChannelCommentSettings: (suspend (ChannelCommentSettings) -> ChannelCommentSettings)?,
    onDismiss: () -> Unit,
    isSavingState: MutableState<Boolean>,
    saveErrorState: MutableState<String?>,
    avatarUriState: MutableState<Uri?>,
    isUploadingAvatarState: MutableState<Boolean>,
    avatarUploadProgressState: MutableFloatState,
    nameInputState: MutableState<String>,
    groupName: String?,
    descriptionInputState: MutableState<String>,
    groupDescription: String?,
    usernameInputState: MutableState<String>,
    groupUsername: String?,
    publicInputState: MutableState<Boolean>,
    isPublic: Boolean?,
    allowSelfSubscribeInputState: MutableState<Boolean>,
    groupAllowSelfSubscribe: Boolean,
    permissionsState: MutableState<GroupPermissions>,
    slowModeInputState: MutableState<String>,
    channelCommentSettingsState: MutableState<ChannelCommentSettings?>,
) {
    isSavingState.value = true
    // Clears a previous attempt's error so it doesn't linger during a retry.
    saveErrorState.value = null
    try {
        val avatarUriValue = avatarUriState.value
        val avatarUrlToSend = if (avatarUriValue != null) {
            isUploadingAvatarState.value = true
            // The upload finishes before onUpdateGroup so its URL goes in the same update, and a
            // null result is sent like no new avatar.
            val url = onUploadAvatar(avatarUriValue, "image/*") { fraction ->
                avatarUploadProgressState.floatValue = fraction
            }
            isUploadingAvatarState.value = false
            url
        } else {
            null
        }
        // Unchanged fields are sent as null
        val nameUpdate = nameInputState.value.trim().takeIf { it != groupName }
        // A null original description compares as empty, so leaving it blank sends null.
        val descriptionUpdate = descriptionInputState.value
            .trim()
            .takeIf { it != (groupDescription ?: "") }
        val usernameUpdate = usernameInputState.value
            .trim()
            .trimStart('@')
            .takeIf { it != (groupUsername ?: "") }
        // A null isPublic counts as false.
        val publicUpdate = publicInputState.value.takeIf { it != (isPublic == true) }
        val allowSelfSubscribeUpdate = allowSelfSubscribeInputState.value
            .takeIf { it != groupAllowSelfSubscribe }
        val permissionsToSend = permissionsState.value.copy(
            slowModeSeconds = slowModeInputState.value.toIntOrNull()?.coerceAtLeast(0) ?: 0,
        )
        onUpdateGroup(
            nameUpdate,
            avatarUrlToSend,
            descriptionUpdate,
            usernameUpdate,
            publicUpdate,
            allowSelfSubscribeUpdate
        )
        if (!isChannel) {
            onUpdatePermissions(permissionsToSend)
        }
        val sendCommentSettings = channelCommentSettingsState.value
        // Comment settings are sent only for channels, and only when both the settings and the
        // callback are present.
        if (isChannel && sendCommentSettings != null && onUpdateChannelCommentSettings != null) {
            val resolvedCommentSettings = onUpdateChannelCommentSettings(sendCommentSettings)
            // Keeps the returned settings, not the ones sent.
            channelCommentSettingsState.value = resolvedCommentSettings
        }
        onDismiss()
    } catch (e: Exception) {
        saveErrorState.value = e.message ?: "Не удалось сохранить"
        // Resets the upload flag in case the upload threw, because that skips the reset that
        // follows it.
        isUploadingAvatarState.value = false
    } finally {
        isSavingState.value = false
    }
}
