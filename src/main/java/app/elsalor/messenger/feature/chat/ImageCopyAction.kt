package app.elsalor.messenger.feature.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

import app.elsalor.messenger.feature.chat.model.ChatMessage

private class ImageCopyAction(
    private val context: Context,
    private val source: String,
    private val message: ChatMessage,
) {
    suspend fun execute() {
        // mapCatching turns a missing clipboard service or a throwing setPrimaryClip into a
        // failure, so every error reaches the same failure toast.
        val result =
            prepareImageAttachmentClipboardUri(
                context = context,
                source = source,
                mimeType = message.attachmentMimeType,
                fileName = message.attachmentFileName
            )
                .mapCatching { uri ->
                    val clipboardManager =
                        context.getSystemService(ClipboardManager::class.java)
                            ?: error(context.getString(R.string.chat_clipboard_unavailable))
                    // The clip label falls back to a generic string when the attachment has no
                    // file name.
                    clipboardManager.setPrimaryClip(
                        ClipData.newUri(
                            context.contentResolver,
                            message.attachmentFileName ?: context.getString(R.string.chat_image_clip_label),
                            uri
                        )
                    )
                    // The success value is the toast text itself, which fold passes through
                    // unchanged.
                    context.getString(R.string.chat_image_copied)
                }
        val toast =
            result.fold(
                onSuccess = { it },
                onFailure = { context.getString(R.string.chat_copy_failed, it.message ?: context.getString(R.string.chat_error_try_again)) }
            )
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
    }
}
