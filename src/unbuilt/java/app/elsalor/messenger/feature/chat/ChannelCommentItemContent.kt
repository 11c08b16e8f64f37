/*
 * Builds the content of one lazy-list row in a post's comment thread, chosen by index from a
 * precomputed items list. For a comment entry, it works out edit, download, delete and ban
 * permissions from ownership, the manage flag and which callbacks were supplied, then passes them
 * to ChannelCommentRow. The row's action lambdas come from editCommentAction, scopeAction,
 * deleteCommentAction and authorBanAction, and each is wrapped in remember. Editing goes through
 * the shared editingComment, draft and pendingAttachment states, while deletion gets the comments
 * state, errorText and the count callback.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import android.content.Context
import app.elsalor.messenger.core.common.model.ChannelComment
import app.elsalor.messenger.core.common.model.MessageContentType
import app.elsalor.messenger.feature.chat.model.ChatMessage
import kotlinx.coroutines.CoroutineScope

// Renders one row of the comment thread: either a day separator or a comment entry.
private class ChannelCommentItemContent(
    private val items: List<CommentThreadItem>,
    private val onEditComment: ((ChannelComment, String, ChatMessage?, String?) -> ChannelComment)?,
    private val canManage: Boolean,
    private val onOpenCommentAuthorBan: ((ChannelComment) -> Unit)?,
    private val editingComment: MutableState<ChannelComment?>,
    private val draft: MutableState<String>,
    private val pendingAttachment: MutableState<ChatMessage?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onDeleteComment: (suspend (ChannelComment, ChatMessage) -> Unit)?,
    private val post: ChatMessage,
    private val errorText: MutableState<String?>,
    private val onCommentCountChanged: (String, ChannelComment) -> Unit,
    private val comments: MutableState<List<ChannelComment>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within the items list, so the caller's item count has to match this
        // list's size.
        when (val item = items[index]) {
            is CommentThreadItem.DaySeparator -> CommentDaySeparator(item.label)
            is CommentThreadItem.Entry -> {
                val comment = item.comment
                // Editing needs all three conditions: the comment is the user's own, it is not a
                // sticker, and an edit callback was supplied.
                val canEdit = comment.isMine &&
                    comment.contentType != MessageContentType.Sticker &&
                    onEditComment != null
                val canDownload = downloadableAttachmentSource(comment) != null
                // Managers can delete any comment, and other users only their own.
                val canDelete = canManage || comment.isMine
                // A manager looking at their own comment gets canDelete true but canBanAuthor
                // false, because banning requires someone else's comment.
                val canBanAuthor = canManage && !comment.isMine && onOpenCommentAuthorBan != null
                ChannelCommentRow(
                    comment = comment,
                    canEdit = canEdit,
                    canDownload = canDownload,
                    canDelete = canDelete,
                    canBanAuthor = canBanAuthor,
                    onEditComment = remember(editingComment, item, draft, pendingAttachment) {
                        editCommentAction(
                            comment = item,
                            editingComment = editingComment,
                            draft = draft,
                            pendingAttachment = pendingAttachment,
                        )
                    },
                    onDownloadComment = remember(item, scope, context) { scopeAction(item, scope, context) },
                    onDeleteComment = remember(scope, onDeleteComment, post, item, errorText) {
                        deleteCommentAction(
                            scope = scope,
                            onDeleteComment = onDeleteComment,
                            post = post,
                            item = item,
                            onCommentCountChanged = onCommentCountChanged,
                            comments = comments,
                            errorText = errorText,
                        )
                    },
                    onOpenCommentAuthorBan = remember(onOpenCommentAuthorBan, item) {
                        authorBanAction(onOpenCommentAuthorBan, item)
                    },
                )
            }
        }
    }
}
