/*
 * Wraps comment deletion as a plain no-argument callback suited to a click handler. Invoking it
 * launches a coroutine in the supplied scope, and that coroutine runs deleteCommentAndRefresh with
 * the captured post, item, callbacks and state holders.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.ChannelComment
import app.elsalor.messenger.core.common.model.ChannelCommentsResult
import app.elsalor.messenger.feature.chat.model.ChatMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteCommentAction(
    private val scope: CoroutineScope,
    private val onDeleteComment: suspend (String, String) -> ChannelCommentsResult,
    private val post: ChatMessage,
    private val item: CommentThreadItem,
    private val onCommentCountChanged: (String, Int) -> Unit,
    private val commentsState: MutableState<List<ChannelComment>>,
    private val errorTextState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once. The deletion and any state updates happen later in this
        // coroutine, whose lifetime follows scope.
        scope.launch {
            deleteCommentAndRefresh(
                onDeleteComment = onDeleteComment,
                post = post,
                item = item,
                onCommentCountChanged = onCommentCountChanged,
                commentsState = commentsState,
                errorTextState = errorTextState
            )
        }
    }
}
