package app.elsalor.messenger.feature.chat

import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.ChannelComment
import app.elsalor.messenger.core.common.model.ChannelCommentsResult
import app.elsalor.messenger.feature.chat.model.ChatMessage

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
    isSending.value = true
    isUploadingAttachment.value = true
    // Start from zero so the progress of an earlier upload is not shown.
    uploadProgress.floatValue = 0f
    errorText.value = null

    // Upload and send are guarded; a failure of the follow-up reload is not.
    runCatching {
        // Progress is clamped to 0..1, so a reported 1.2 shows as 1 and -0.1 shows as 0.
        val uploadedUrl = uploadAttachment(
            attachment.uri,
            attachment.mimeType,
        ) { progress ->
            uploadProgress.floatValue = progress.coerceIn(0f, 1f)
        }
        // A blank caption such as "  " is sent as null, giving a media-only comment.
        onSendComment(
            post.id,
            caption.ifBlank { null },
            uploadedUrl,
            attachment.toChannelCommentMediaType(),
            attachment.fileName,
        )
    }.onSuccess {
        // After sending, the list is fetched again rather than updated locally.
        val response = onGetComments(post.id)
        applyResult(
            onCommentCountChanged = onCommentCountChanged,
            post = post,
            comments = comments,
            result = response,
        )
        resetComposer(
            draft = draft,
            editingComment = editingComment,
            pendingAttachment = pendingAttachment,
            isUploadingAttachment = isUploadingAttachment,
            uploadProgress = uploadProgress,
        )
    }.onFailure { error ->
        errorText.value = error.message ?: "Не удалось отправить вложение"
        // On failure only the upload flag is cleared. The draft, caption and pending attachment
        // stay as they were, so the same comment can be sent again.
        isUploadingAttachment.value = false
    }

    isSending.value = false
}
