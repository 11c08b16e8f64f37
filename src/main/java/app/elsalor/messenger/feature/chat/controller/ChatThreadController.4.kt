package app.elsalor.messenger.feature.chat.controller

import android.net.Uri
import app.elsalor.messenger.core.common.model.Sticker
import app.elsalor.messenger.data.chat.outbox.ChatOutbox
import app.elsalor.messenger.data.chat.outbox.OutboxDestination
import app.elsalor.messenger.data.chat.outbox.OutboxKind
import app.elsalor.messenger.data.chat.outbox.OutboxOperation
import app.elsalor.messenger.data.chat.remote.AttachmentTooLargeException
import app.elsalor.messenger.feature.chat.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

class ChatThreadController(
    private val outboxDestination: OutboxDestination? = null,
    private val outbox: ChatOutbox? = null,
) {
    /**
     * Replay 0 means only collectors present at emission see the message id. Up to 8 ids wait for
     * slow collectors, then the oldest are dropped, so tryEmit never suspends.
     */
    private val _operationFailed = MutableSharedFlow<Int>(
        replay = 0,
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    suspend fun submitText(
        text: String?,
        replyTo: String?,
        editId: String?,
        scheduledAt: String?,
    ): Boolean {
        // A local copy lets the nullable property be smart-cast.
        val outbox = outbox
        if (outbox == null) {
            // Without an outbox, the call is delegated directly and always reported as successful.
            if (editId != null) editMessage(editId, text)
            else if (scheduledAt != null) scheduleMessage(text, scheduledAt, replyTo)
            else sendMessage(text, replyTo)
            return true
        }

        return try {
            // A pending edit of the same message is retried when its text is unchanged, otherwise replaced.
            val retryOperation = editId
                ?.let { target ->
                    outbox.operations.value.firstOrNull {
                        it.kind == OutboxKind.Edit && it.messageId == target
                    }
                }
            // A failed edit with identical text keeps its operation id. Changed text cancels the
            // stale edit so two edits of one message never queue together.
            val operationId = if (retryOperation != null && retryOperation.text == text) {
                outbox.retry(retryOperation.id)
                retryOperation.id
            } else {
                retryOperation?.let { outbox.cancel(it.id) }
                outbox.enqueue(
                    OutboxOperation(
                        destination = outboxDestination,
                        kind = if (editId == null) OutboxKind.Text else OutboxKind.Edit,
                        text = text,
                        replyToMessageId = replyTo,
                        messageId = editId,
                        scheduledAt = scheduledAt,
                    ),
                )
            }

            // Only edits wait for the attempt result. New texts succeed once enqueued.
            editId == null || outbox.awaitAttempt(operationId)
        } catch (cancellation: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a storage error.
            throw cancellation
        } catch (_: Exception) {
            _operationFailed.tryEmit(R.string.chat_outbox_storage_error)
            false
        }
    }

    suspend fun submitMedia(
        uri: Uri,
        mime: String,
        caption: String?,
        reply: String?,
        round: Boolean = false,
        at: String? = null,
    ): Boolean {
        // Media has no direct path. Without an outbox it fails without emitting an error.
        val outbox = outbox ?: return false
        return try {
            outbox.enqueue(
                OutboxOperation(
                    destination = outboxDestination,
                    kind = OutboxKind.Media,
                    text = caption.orEmpty(),
                    replyToMessageId = reply,
                    scheduledAt = at,
                    mimeType = mime,
                    round = round,
                ),
                sourceUri = uri,
            )
            true
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: AttachmentTooLargeException) {
            // This must stay ahead of the generic Exception catch or it would never be reached.
            _operationFailed.tryEmit(R.string.chat_attachment_too_large)
            false
        } catch (_: Exception) {
            _operationFailed.tryEmit(R.string.chat_outbox_storage_error)
            false
        }
    }

    suspend fun submitSticker(sticker: Sticker, scheduledAt: String? = null): Boolean {
        val outbox = outbox
        if (outbox == null) {
            sendSticker(sticker)
            return true
        }
        return try {
            outbox.enqueue(
                OutboxOperation(
                    destination = outboxDestination,
                    kind = OutboxKind.Sticker,
                    stickerId = sticker.id,
                    stickerPackId = sticker.packId,
                    scheduledAt = scheduledAt,
                ),
            )
            // Usage is recorded only after the enqueue succeeds.
            recordStickerUsage(sticker.id)
            true
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            _operationFailed.tryEmit(R.string.chat_outbox_storage_error)
            false
        }
    }

}
