/*
 * Shows pending media uploads from the outbox as outgoing messages in a chat thread.
 * withOutboxMedia turns each unscheduled media operation that has no matching message into a
 * Sending placeholder, then merges the placeholders into the current list through
 * reconcileChatMessages while keeping the pinned messages.
 */
package app.elsalor.messenger.feature.chat

import app.elsalor.messenger.data.chat.outbox.OutboxKind
import app.elsalor.messenger.data.chat.outbox.OutboxOperation
import app.elsalor.messenger.data.chat.outbox.OutboxState
import app.elsalor.messenger.feature.chat.model.AttachmentState
import app.elsalor.messenger.feature.chat.model.ChatMessage
import app.elsalor.messenger.feature.chat.model.MessageStatus

internal fun OutboxOperation.isTimelineMedia(): Boolean =
    kind == OutboxKind.Media && scheduledAt == null

internal fun ChatThreadUiState.withOutboxMedia(
    operations: List<OutboxOperation>,
    failedLabel: String,
): ChatThreadUiState {
    val current = messagesOrEmpty()
    // An operation is skipped when a message already carries its id as id or clientRequestId, so
    // its placeholder is not added a second time.
    val added = operations.filter { operation ->
        operation.isTimelineMedia() && current.none { msg ->
            msg.id == operation.id || msg.clientRequestId == operation.id
        }
    }
        .map { operation ->
            ChatMessage(
                id = operation.id,
                clientRequestId = operation.id,
                senderId = "me",
                senderName = "",
                text = operation.text,
                timestamp = operation.createdAt,
                status = MessageStatus.Sending,
                isMine = true,
                attachmentState = if (operation.state == OutboxState.Failed) {
                    // A failed upload shows the caller's label; any other state shows upload
                    // progress.
                    AttachmentState.Failed(failedLabel)
                } else {
                    AttachmentState.Uploading(operation.uploadProgress)
                },
                attachmentLocalUri = operation.mediaUrl,
                attachmentMimeType = operation.mimeType,
                attachmentFileName = operation.fileName,
                isRoundVideo = operation.roundVideo,
                replyToMessageId = operation.replyTo,
            )
        }
    // With nothing new the receiver is returned unchanged; otherwise the result is Content even if
    // the receiver was another variant.
    if (added.isEmpty()) return this
    return ChatThreadUiState.Content(
        messages = reconcileChatMessages(current = current, incoming = added),
        pinnedMessages = pinnedMessagesOrEmpty(),
    )
}
