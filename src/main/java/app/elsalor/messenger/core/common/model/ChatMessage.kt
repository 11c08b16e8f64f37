/*
 * Holds one chat message as an immutable value: id, sender, text, timestamp, status and isMine are
 * required, and every other field has a default, so a plain text message needs only those.
 */
package app.elsalor.messenger.core.common.model

/**
 * As a data class, copy() produces an updated message, for example with new reactions, and
 * equality compares every field.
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
    val attachment: MessageAttachment? = null,
    val reactions: List<Reaction> = emptyList(),
    val replyToMessageId: String? = null,
    val forwardedFrom: ForwardedMessageInfo? = null,
    val encryptedText: String? = null,
    val iv: String? = null,
    val isEncrypted: Boolean = false,
    val isContentUnavailable: Boolean = false,
    val isPinned: Boolean = false,
    val mentionedUserIds: List<String> = emptyList(),
    val isMentioned: Boolean = false,
    val commentCount: Int = 0,
    val viewCount: Int = 0,
    val contentType: MessageContentType = MessageContentType.Text,
    val sticker: StickerMessagePayload? = null,
    val poll: Poll? = null,
    val location: LocationData? = null,
    val expiresAt: Long? = null,
)
