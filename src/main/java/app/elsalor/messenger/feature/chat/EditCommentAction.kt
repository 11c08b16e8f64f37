/*
 * Switches the UI into editing a comment by filling three shared states: the comment being edited,
 * the draft text and the pending attachment.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.ChannelComment

internal class EditCommentAction(
    private val item: CommentThreadItem,
    private val editingCommentState: MutableState<ChannelComment?>,
    private val draftState: MutableState<String>,
    private val pendingAttachmentState: MutableState<AttachmentSelection?>
) : () -> Unit {
    override fun invoke() {
        val visibleComment = (item as CommentThreadItem.Entry).comment
        editingCommentState.value = visibleComment
        // A comment with null text yields an empty draft.
        draftState.value = visibleComment.text.orEmpty()
        // Clearing the pending attachment keeps a previously chosen attachment from carrying over
        // into the edit.
        pendingAttachmentState.value = null
    }
}
