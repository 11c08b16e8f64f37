/*
 * Runs group creation against Compose state holders. It marks the work as in progress, uploads the
 * chosen avatar if one is set, then creates the group from the trimmed name, the members'
 * usernames and a description that is null when blank. The new chat id goes to onChatCreated, and
 * failures go to the error state with a generic fallback message.
 */
package app.elsalor.messenger.feature.chatlist

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.UserSearchResult
import kotlin.coroutines.cancellation.CancellationException

private suspend fun createGroup(
    onUploadAvatar: suspend (Uri, String, (Float) -> Unit) -> String?,
    onCreateGroup: suspend (String, List<String>, String?, String?) -> String,
    onChatCreated: (chatId: String, peerDisplayName: String) -> Unit,
    context: Context,
    isCreating: MutableState<Boolean>,
    createError: MutableState<String?>,
    avatarUri: MutableState<Uri?>,
    isUploadingAvatar: MutableState<Boolean>,
    avatarUploadProgress: MutableFloatState,
    groupName: MutableState<String>,
    selectedMembers: MutableState<List<UserSearchResult>>,
    description: MutableState<String>,
) {
    isCreating.value = true
    createError.value = null
    try {
        // The upload finishes before onCreateGroup runs; a null upload result still creates the
        // group without an avatar.
        val avatarUrl = avatarUri.value?.let { uri ->
            isUploadingAvatar.value = true
            val url = onUploadAvatar(uri, "image/*") { progress ->
                avatarUploadProgress.floatValue = progress
            }
            isUploadingAvatar.value = false
            url
        }
        val chatId = onCreateGroup(
            groupName.value.trim(),
            selectedMembers.value.map { it.username },
            avatarUrl,
            description.value.trim().ifEmpty { null },
        )
        onChatCreated(chatId, groupName.value.trim())
    } catch (e: CancellationException) {
        isUploadingAvatar.value = false
        throw e
    } catch (e: Exception) {
        createError.value = e.message
            ?: context.getString(R.string.chatlist_new_group_create_error_generic)
        isUploadingAvatar.value = false
    } finally {
        // Clears the creating flag after success, error or cancellation.
        isCreating.value = false
    }
}
