package app.elsalor.messenger.data.chat.repository

import android.net.Uri
import app.elsalor.messenger.core.common.model.ScheduledMessage
import app.elsalor.messenger.core.common.model.Sticker
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.chat.remote.ChatRemoteDataSource
import app.elsalor.messenger.data.chat.remote.MediaUploadDataSource

// This file shows part 6 of 10 of the HttpChatRepository class. It covers scheduling
// messages, attachments and stickers, and listing scheduled messages with previews.
// Members used here but declared elsewhere in the class:
//   private suspend fun decryptPreview(encText: String, encIv: String): String?
//   private suspend fun tryEncrypt(text: String, recipientId: String): EncryptedPayload?
class HttpChatRepository(
    private val remote: ChatRemoteDataSource,
    private val uploader: MediaUploadDataSource,
    private val peerId: String,
) : ChatRepository {
    override suspend fun scheduleMessage(
        threadId: String,
        text: String,
        scheduledAt: String,
        replyToMessageId: String?,
    ) {
        val enc = tryEncrypt(text, peerId)
        remote.scheduleMessage(threadId, scheduledAt, enc?.ciphertext ?: text, enc?.ciphertext, enc?.iv, replyToMessageId = replyToMessageId)
    }

    override suspend fun listScheduledMessages(threadId: String): List<ScheduledMessage> {
        return remote.listScheduledMessages(threadId).map { m ->
            val preview = when {
                !m.text.isNullOrBlank() && m.iv != null -> decryptPreview(m.text, m.iv).orEmpty()
                !m.text.isNullOrBlank() -> m.text
                else -> ""
            }
            ScheduledMessage(
                id = m.id,
                scheduledAt = m.scheduledAt,
                preview = preview,
                hasMedia = !m.mediaUrl.isNullOrBlank() || m.contentType == "media",
            )
        }
    }

    override suspend fun scheduleAttachment(
        threadId: String,
        localUri: Uri,
        mimeType: String,
        caption: String?,
        scheduledAt: String,
        replyToMessageId: String?,
        isRoundVideo: Boolean,
    ) {
        val trimmed = caption?.takeIf { it.isNotBlank() }
        val enc = trimmed?.let { tryEncrypt(it, peerId) }
        val uploaded = uploader.uploadFile(threadId, localUri, mimeType) { }
        remote.scheduleMessage(
            threadId = threadId,
            scheduledAt = scheduledAt,
            text = enc?.ciphertext ?: trimmed.orEmpty(),
            encryptedBody = enc?.ciphertext,
            nonce = enc?.iv,
            mediaUrl = uploaded.mediaUrl,
            mediaType = if (isRoundVideo) "round-video" else uploaded.mediaType,
            originalName = uploaded.originalName,
            replyToMessageId = replyToMessageId,
        )
    }

    override suspend fun scheduleSticker(
        threadId: String,
        sticker: Sticker,
        scheduledAt: String,
        replyToMessageId: String?,
    ) {
        remote.scheduleMessage(
            threadId = threadId,
            scheduledAt = scheduledAt,
            text = "",
            stickerId = sticker.id,
            stickerPackId = sticker.packId,
            replyToMessageId = replyToMessageId,
        )
    }
}
