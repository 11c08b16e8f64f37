/*
 * Holds one incoming message as immutable data with generated equality and copy. Only id,
 * senderId, senderName, text, createdAt and isMine must be given; every other field has a default,
 * so a caller can leave out media, poll, sticker, location or reaction details.
 */
package app.elsalor.messenger.data.realtime

import app.elsalor.messenger.core.common.model.LocationData
import app.elsalor.messenger.core.common.model.MessageContentType
import app.elsalor.messenger.core.common.model.Poll
import app.elsalor.messenger.core.common.model.StickerMessagePayload

/**
 * createdAt and expiresAt stay raw strings and are never parsed here, and reactions defaults to an
 * empty list rather than null.
 */
data class RealtimeIncomingMessage(
    val id: String,
    val clientRequestId: String? = null,
    val senderId: String,
    val senderName: String,
    val text: String?,
    val encryptedText: String? = null,
    val iv: String? = null,
    val createdAt: String,
    val isMine: Boolean,
    val read: Boolean = false,
    val isEdited: Boolean = false,
    val mediaUrl: String? = null,
    val mediaType: String? = null,
    val mediaName: String? = null,
    val reactions: List<RealtimeReaction> = emptyList(),
    val replyToMessageId: String? = null,
    val isPinned: Boolean = false,
    val commentCount: Int = 0,
    val contentType: MessageContentType = MessageContentType.Text,
    val sticker: StickerMessagePayload? = null,
    val poll: Poll? = null,
    val location: LocationData? = null,
    val isRoundVideo: Boolean = false,
    val expiresAt: String? = null,
)
