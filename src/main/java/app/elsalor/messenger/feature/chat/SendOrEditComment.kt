/*
 * Handles the comment composer's submit action, choosing between sending a new comment and editing
 * the one in edit mode by whether an editing comment is passed. Network work goes through the
 * injected send, edit and fetch callbacks, which are suspend functions. Results are written back
 * through caller-owned Compose state: the sending flag, the error text, the comment list and the
 * composer fields. On success the list is refreshed and the composer reset; on failure only the
 * error text changes.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.ChannelComment
import app.elsalor.messenger.core.common.model.ChannelCommentsResult
import app.elsalor.messenger.feature.chat.model.ChatMessage
import kotlin.coroutines.cancellation.CancellationException

// Sends a new comment, or edits the one being edited, then reloads the post's comments and clears the composer.
internal suspend fun sendOrEditComment(
    currentEditingComment: ChannelComment?,
    onEditComment: (suspend (String, String, String) -> ChannelCommentsResult)?,
    text: String,
    isSending: MutableState<Boolean>,
    errorText: MutableState<String?>,
    post: ChatMessage,
    onGetComments: suspend (String) -> ChannelCommentsResult,
    onCommentCountChanged: (String, Int) -> Unit,
    comments: MutableState<List<ChannelComment>>,
    draft: MutableState<String>,
    editingComment: MutableState<ChannelComment?>,
    pendingAttachment: MutableState<AttachmentSelection?>,
    isUploadingAttachment: MutableState<Boolean>,
    uploadProgress: MutableFloatState,
    onSendComment: suspend (String, String, String?, String?, String?) -> ChannelCommentsResult,
) {
    // Marks a submit in progress and clears any error left from a previous attempt.
    isSending.value = true
    errorText.value = null
    when {
        currentEditingComment == null -> {
            // Blank text sends nothing: the flag is cleared and the function returns before any
            // callback runs.
            if (text.isBlank()) {
                isSending.value = false
                return
            }
            // The three trailing arguments are passed as null, so only the post id and text go
            // out.
            runCatching { onSendComment(post.id, text, null, null, null) }
                .onSuccess { result ->
                    // The list and count come from a fresh fetch; if that fetch fails, from the send
                    // result, as the comment is already sent.
                    val fetched = runCatching { onGetComments(post.id) }
                        .getOrElse { if (it is CancellationException) throw it else result }
                    applyResult(
                        onCommentCountChanged,
                        post,
                        comments,
                        fetched
                    )
                    // Reset runs only after success, so after a failed send the draft stays for a
                    // retry.
                    resetComposer(
                        draft,
                        editingComment,
                        pendingAttachment,
                        isUploadingAttachment,
                        uploadProgress
                    )
                }
                .onFailure {
                    // runCatching also catches coroutine cancellation; rethrowing it lets
                    // cancellation propagate instead of showing as an error.
                    if (it is CancellationException) throw it
                    // Uses the exception's message if it has one, else a fixed fallback text.
                    errorText.value = it.message ?: "Не удалось отправить комментарий"
                }
        }

        // Reached only with an editing comment; without an edit callback, or with blank text,
        // nothing is sent and the edit state is kept.
        onEditComment == null || text.isBlank() -> {
            isSending.value = false
            return
        }
        else -> {
            // Non-null here, since the first branch took the null case.
            val comment = currentEditingComment
            runCatching { onEditComment(post.id, comment.id, text) }
                .onSuccess { result ->
                    val fetched = runCatching { onGetComments(post.id) }
                        .getOrElse { if (it is CancellationException) throw it else result }
                    applyResult(onCommentCountChanged, post, comments, fetched)
                    resetComposer(
                        draft,
                        editingComment,
                        pendingAttachment,
                        isUploadingAttachment,
                        uploadProgress
                    )
                }
                .onFailure {
                    if (it is CancellationException) throw it
                    errorText.value = it.message ?: "Не удалось изменить комментарий"
                }
        }
    }
    // Reached after both success and failure; the early returns clear the flag themselves.
    isSending.value = false
}
