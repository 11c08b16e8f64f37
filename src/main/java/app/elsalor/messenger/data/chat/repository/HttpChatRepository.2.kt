package app.elsalor.messenger.data.chat.repository

import app.elsalor.messenger.core.common.model.ChatMessage
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.chat.outbox.OutboxKind
import app.elsalor.messenger.data.chat.outbox.OutboxOperation
import app.elsalor.messenger.data.chat.remote.ChatRemoteDataSource
import app.elsalor.messenger.data.chat.remote.MediaUploadDataSource
import app.elsalor.messenger.data.chat.remote.RemoteChatException
import java.io.InputStream
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

class HttpChatRepository(
  private val remote: ChatRemoteDataSource,
  private val uploader: MediaUploadDataSource,
  private val peerId: String,
  private val isSessionCurrent: suspend () -> Boolean,
) : ChatRepository {

  /**
   * Runs one outbox operation against the server. Returns the sent or edited message, or null for
   * scheduled messages. Uploaded media is passed to [checkpoint] before the message is sent.
   */
  internal suspend fun deliverOutbox(
    operation: OutboxOperation,
    open: () -> InputStream,
    onProgress: (Float) -> Unit,
    checkpoint: suspend (OutboxOperation) -> Unit,
  ): ChatMessage? {
    check(isSessionCurrent()) { "Session ended" }
    // Empty text is never encrypted. With a null payload, the plain text and a null iv are sent.
    val payload = operation.text.takeIf { it.isNotEmpty() }?.let { tryEncrypt(it, peerId) }
    if (operation.kind == OutboxKind.Edit) {
      check(isSessionCurrent()) { "Session ended" }
      coroutineContext.ensureActive()
      val messageId = requireNotNull(operation.messageId)
      val ciphertext = payload?.ciphertext ?: operation.text
      val edited = remote.editMessage(messageId, ciphertext, payload?.iv)
      return edited.toChatMessage().copy(
        text = operation.text,
        edited = true,
      )
    }
    val uploaded = if (operation.kind == OutboxKind.Media && operation.mediaUrl == null) {
      val media = uploader.uploadSource(
        mimeType = requireNotNull(operation.mimeType),
        fileName = operation.fileName ?: "attachment",
        sizeBytes = operation.sizeBytes,
        onProgress = onProgress,
        openSource = open,
      )
      // The copy with the uploaded URL goes to checkpoint before sending, and an operation whose
      // mediaUrl is already set skips this upload.
      operation.copy(
        mediaUrl = media.mediaUrl,
        // Round videos are sent with their own media type instead of the uploaded one.
        mediaType = if (operation.roundVideo) "round-video" else media.mediaType,
        mediaName = operation.fileName ?: media.originalName,
        uploadProgress = 1f,
      ).also { checkpoint(it) }
    } else operation
    // Checked again after the upload, which can take long, so a send never starts after the
    // session ends or the coroutine is cancelled.
    check(isSessionCurrent()) { "Session ended" }
    coroutineContext.ensureActive()
    val ciphertext = payload?.ciphertext ?: operation.text
    // Scheduled operations return here, so they never reach the per-kind sends below.
    if (operation.scheduledAt != null) {
      return try {
        remote.scheduleMessage(
          operation.destination.chatId, operation.scheduledAt, ciphertext, iv = payload?.iv,
          mediaUrl = uploaded.mediaUrl, mediaType = uploaded.mediaType, mediaName = uploaded.mediaName,
          stickerId = operation.stickerId, packId = operation.packId,
          replyToMessageId = operation.replyTo, id = operation.id,
        )
        null
      } catch (thrown: RemoteChatException) {
        // A 410 from scheduling is swallowed and treated like success, returning null; any other
        // status is rethrown.
        if (thrown.statusCode != 410) throw thrown
        null
      }
    }
    val message = when (operation.kind) {
      OutboxKind.Text -> remote.sendMessage(
        peerId = operation.destination.chatId, text = ciphertext, id = operation.id,
        replyToMessageId = operation.replyTo, iv = payload?.iv,
      )
      OutboxKind.Media -> remote.sendAttachment(
        peerId = operation.destination.chatId, text = ciphertext, mediaUrl = requireNotNull(uploaded.mediaUrl),
        mediaType = requireNotNull(uploaded.mediaType), mediaName = uploaded.mediaName.orEmpty(),
        id = operation.id, replyToMessageId = operation.replyTo, roundVideo = operation.roundVideo,
        iv = payload?.iv,
      )
      // Stickers send no text or iv, but a non-empty text still gets its plaintext and ciphertext
      // set on the result.
      OutboxKind.Sticker -> remote.sendStickerMessage(
        peerId = operation.destination.chatId, stickerId = requireNotNull(operation.stickerId),
        packId = requireNotNull(operation.packId), id = operation.id,
        replyToMessageId = operation.replyTo,
      )
      else -> error("Unsupported operation")
    }
    // For encrypted sends the local message shows the plaintext and keeps the ciphertext and iv.
    // Unencrypted replies are returned as mapped.
    return message.toChatMessage().let { mapped ->
      if (payload != null) mapped.copy(
        text = operation.text,
        encryptedText = payload.ciphertext, encryptionIv = payload.iv, encryptedCache = true,
      ) else mapped
    }
  }
}
