/*
 * Runs the channel creation flow. If an avatar was picked, it uploads the avatar first. It then
 * creates the channel from the trimmed form state and passes the new id and name to the caller,
 * updating shared Compose state for progress and errors along the way.
 */
package app.elsalor.messenger.feature.chatlist

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.UserSearchResult
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun createNewChannel(
    onUploadAvatar: suspend (android.net.Uri, String, (Float) -> Unit) -> String,
    onCreateChannel: suspend (
        name: String,
        description: String?,
        isPublic: Boolean,
        allowMembersToSubscribe: Boolean,
        isCommentsEnabled: Boolean,
        avatarUrl: String?,
        authorUsernames: List<String>,
    ) -> String,
    onChatCreated: (String, String) -> Unit,
    context: Context,
    isCreating: MutableState<Boolean>,
    createError: MutableState<String?>,
    avatarUri: MutableState<Uri?>,
    isUploadingAvatar: MutableState<Boolean>,
    avatarUploadProgress: MutableFloatState,
    channelName: MutableState<String>,
    description: MutableState<String>,
    isPublic: MutableState<Boolean>,
    allowSelfSubscribe: MutableState<Boolean>,
    commentsEnabled: MutableState<Boolean>,
    selectedAuthors: MutableState<List<UserSearchResult>>,
) {
    // The busy flag is set before any suspension and cleared in finally, so it resets on success,
    // failure and cancellation alike.
    isCreating.value = true
    createError.value = null
    try {
        val pickedUri = avatarUri.value
        // With no picked avatar the upload is skipped and avatarUrl stays null.
        val avatarUrl = if (pickedUri != null) {
            isUploadingAvatar.value = true
            val uri = onUploadAvatar(pickedUri, "image/*") { p ->
                avatarUploadProgress.floatValue = p
            }
            isUploadingAvatar.value = false
            uri
        } else null
        // A description that is blank after trimming is sent as null, so "  " becomes null.
        val chId = onCreateChannel(
            channelName.value.trim(),
            description.value.trim().ifEmpty { null },
            isPublic.value,
            allowSelfSubscribe.value,
            commentsEnabled.value,
            avatarUrl,
            selectedAuthors.value.map { it.username },
        )
        onChatCreated(chId, channelName.value.trim())
    } catch (e: CancellationException) {
        isUploadingAvatar.value = false
        throw e
    } catch (e: Exception) {
        // A failure with no message falls back to a localized generic error string.
        createError.value = e.message ?: context.getString(R.string.chatlist_new_channel_create_error_generic)
        isUploadingAvatar.value = false
    } finally {
        isCreating.value = false
    }
}
