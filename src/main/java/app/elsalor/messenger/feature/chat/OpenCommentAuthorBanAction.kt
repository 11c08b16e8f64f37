/*
 * Forwards the comment in item to an optional ban handler. When the handler is null, the argument
 * is not evaluated and nothing happens.
 */
package app.elsalor.messenger.feature.chat

import app.elsalor.messenger.core.common.model.ChannelComment

internal class OpenCommentAuthorBanAction(
    private val onOpenCommentAuthorBan: ((ChannelComment) -> Unit)?,
    private val item: CommentThreadItem
) : () -> Unit {
    override fun invoke() {
        onOpenCommentAuthorBan?.invoke((item as CommentThreadItem.Entry).comment)
    }
}
