/*
 * Holds one chat message as an immutable value: sender, text, time, delivery status, attachment
 * details, reactions, reply and forward links, pin state, counters, optional sticker, poll or
 * location payloads, and expiry.
 */
package app.elsalor.messenger.feature.chat.model

import app.elsalor.messenger.core.common.model.ForwardedMessageInfo
import app.elsalor.messenger.core.common.model.LocationData
import app.elsalor.messenger.core.common.model.MessageContentType
import app.elsalor.messenger.core.common.model.Poll
import app.elsalor.messenger.core.common.model.StickerMessagePayload

/**
 * Only id, senderId, senderName, text, timestamp, status and isMine lack defaults, so a plain
 * message needs just those seven. Every other field falls back to null, false, zero, an empty list
 * or Text. As a data class, equality and copy cover every field.
 */
data class ChatMessage(
    val id: String,
    val clientRequestId: String? = null,
    val senderId: String,
    val senderName: String,
    val text: String,
    val timestamp: Long,
    val status: MessageStatus,
    val isMine: Boolean,
    val isEdited: Boolean = false,
    val isContentUnavailable: Boolean = false,
    val attachmentState: AttachmentState? = null,
    val attachmentLocalUri: String? = null,
    val attachmentMimeType: String? = null,
    val attachmentFileName: String? = null,
    val isRoundVideo: Boolean = false,
    val reactions: List<Reaction> = emptyList(),
    val replyToMessageId: String? = null,
    val forwardedFrom: ForwardedMessageInfo? = null,
    val isPinned: Boolean = false,
    val commentCount: Int = 0,
    val viewCount: Int = 0,
    val contentType: MessageContentType = MessageContentType.Text,
    val sticker: StickerMessagePayload? = null,
    val poll: Poll? = null,
    val location: LocationData? = null,
    val expiresAt: Long? = null,
    val isExpiredNotice: Boolean = false,
)
