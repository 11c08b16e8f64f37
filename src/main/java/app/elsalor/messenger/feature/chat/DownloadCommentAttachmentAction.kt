/*
 * Callback that resolves a comment's downloadable source and, if one exists, starts the download
 * in the given scope.
 */
package app.elsalor.messenger.feature.chat

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DownloadCommentAttachmentAction(
    private val item: CommentThreadItem,
    private val scope: CoroutineScope,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // When the comment has no downloadable source, invoking does nothing. Otherwise the source
        // is resolved once here, before launching.
        val attachmentSource = downloadableAttachmentSource((item as CommentThreadItem.Entry).comment) ?: return
        scope.launch {
            downloadCommentAttachment(
                context = context,
                source = attachmentSource,
                item = item
            )
        }
    }
}
