/*
 * Downloads a comment's attachment from an already resolved source and reports the outcome with a
 * short toast.
 */
package app.elsalor.messenger.feature.chat

import android.content.Context
import android.widget.Toast

internal suspend fun downloadCommentAttachment(
    context: Context,
    source: String,
    item: CommentThreadItem
) {
    // The MIME type and file name both come from the comment inside item, which must be an Entry.
    val result = downloadChatAttachment(
        context,
        source,
        downloadMimeType((item as CommentThreadItem.Entry).comment),
        item.comment.mediaName
    )

    val message = when {
        result.isSuccess -> "Скачивание завершено"
        else -> "Не удалось скачать: ${result.exceptionOrNull()?.message ?: "попробуйте ещё раз"}"
    }

    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
