/*
 * Deletes one comment from a post, then either applies the returned result or records an error
 * message for display.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.ChannelComment
import app.elsalor.messenger.core.common.model.ChannelCommentsResult
import app.elsalor.messenger.feature.chat.model.ChatMessage

internal suspend fun deleteCommentAndRefresh(
    onDeleteComment: suspend (String, String) -> ChannelCommentsResult,
    post: ChatMessage,
    item: CommentThreadItem,
    onCommentCountChanged: (String, Int) -> Unit,
    commentsState: MutableState<List<ChannelComment>>,
    errorTextState: MutableState<String?>
) {
    runCatching {
        // item must be an Entry for its comment id to be read. Because the cast sits inside
        // runCatching, a non-Entry item ends up in onFailure like any thrown exception.
        onDeleteComment(post.id, (item as CommentThreadItem.Entry).comment.id)
    }.onSuccess { result ->
        applyResult(
            onCommentCountChanged,
            post,
            commentsState,
            result
        )
    }.onFailure { throwable ->
        errorTextState.value = throwable.message ?: "Не удалось удалить комментарий"
    }
}
