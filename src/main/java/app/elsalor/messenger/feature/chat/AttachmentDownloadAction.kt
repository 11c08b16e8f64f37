package app.elsalor.messenger.feature.chat

import android.content.Context
import android.widget.Toast

import app.elsalor.messenger.feature.chat.model.ChatMessage

private class AttachmentDownloadAction(
    private val context: Context,
    private val source: String,
    private val message: ChatMessage,
) {
    suspend fun execute() {
        val result =
            downloadChatAttachment(
                context = context,
                source = source,
                mimeType = message.attachmentMimeType,
                fileName = message.attachmentFileName
            )
        // A failure with no exception message falls back to the generic retry text.
        val toast =
            result.fold(
                onSuccess = { context.getString(R.string.chat_download_complete) },
                onFailure = { context.getString(R.string.chat_download_failed, it.message ?: context.getString(R.string.chat_error_try_again)) }
            )
        // A toast is shown on both outcomes; nothing is returned to the caller.
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
    }
}
