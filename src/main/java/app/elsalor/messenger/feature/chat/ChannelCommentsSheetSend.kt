/*
 * Uploads a selected attachment, posts it as a comment on a channel post and refreshes the comment
 * list, driving the caller's Compose state for sending, upload progress and errors. The uploaded
 * reference feeds the send call. On success the composer is reset and the list reloaded; on
 * failure an error message is shown. Cancellation is rethrown rather than reported.
 */
package app.elsalor.messenger.feature.chat

import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.ChannelComment
import app.elsalor.messenger.core.common.model.ChannelCommentsResult
import app.elsalor.messenger.feature.chat.model.ChatMessage
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun sendChannelComment(
    isSending: MutableState<Boolean>,
    isUploadingAttachment: MutableState<Boolean>,
    uploadProgress: MutableFloatState,
    errorText: MutableState<String?>,
    uploadAttachment: suspend (Uri, String, (Float) -> Unit) -> String,
    attachment: AttachmentSelection,
    onSendComment: suspend (
        postId: String,
        text: String?,
        mediaReference: String,
        mediaType: String,
        originalFileName: String,
    ) -> ChannelCommentsResult,
    post: ChatMessage,
    caption: String,
    onGetComments: suspend (String) -> ChannelCommentsResult,
    onCommentCountChanged: (String, Int) -> Unit,
    comments: MutableState<List<ChannelComment>>,
    draft: MutableState<String>,
    editingComment: MutableState<ChannelComment?>,
    pendingAttachment: MutableState<AttachmentSelection?>,
) {
    // Every flag is set before the upload starts, so the progress indicator begins at zero and any
    // earlier error is cleared.
    isSending.value = true
    isUploadingAttachment.value = true
    uploadProgress.floatValue = 0f
    errorText.value = null

    // Upload and send are guarded; a failed follow-up reload falls back to the list the send returns.
    runCatching {
        // The progress callback clamps values into 0..1, so a reported 1.2 shows as 1 and -0.1 as
        // 0.
        val uploadedUrl = uploadAttachment(
            attachment.uri,
            attachment.mimeType,
        ) { progress ->
            uploadProgress.floatValue = progress.coerceIn(0f, 1f)
        }
        // A blank caption such as "   " is sent as null, so the comment carries only the media.
        onSendComment(
            post.id,
            caption.ifBlank { null },
            uploadedUrl,
            attachment.toChannelCommentMediaType(),
            attachment.fileName,
        )
    }.onSuccess { sent ->
        resetComposer(
            draft = draft,
            editingComment = editingComment,
            pendingAttachment = pendingAttachment,
            isUploadingAttachment = isUploadingAttachment,
            uploadProgress = uploadProgress,
        )
        // After sending, the list is fetched again rather than updated locally; if that fetch
        // fails, the list returned by the send is shown.
        val response = runCatching { onGetComments(post.id) }
            .getOrElse { if (it is CancellationException) throw it else sent }
        applyResult(
            onCommentCountChanged = onCommentCountChanged,
            post = post,
            comments = comments,
            result = response,
        )
    }.onFailure { error ->
        if (error is CancellationException) throw error
        // The draft, editing comment and pending attachment stay in place on failure; only the
        // upload flag is cleared here.
        errorText.value = error.message ?: "Не удалось отправить вложение"
        isUploadingAttachment.value = false
    }

    // Runs after both success and failure, but a rethrown cancellation never reaches this line.
    isSending.value = false
}
