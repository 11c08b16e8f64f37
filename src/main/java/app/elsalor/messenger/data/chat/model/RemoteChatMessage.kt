/*
 * Holds one chat message in the data layer as a plain immutable value: identity and sender, text
 * or its encrypted form with an iv, optional media, reply and forward links, reactions, mentions,
 * counters and typed content such as a sticker, poll or location. Nothing here validates or
 * converts fields, and timestamps such as createdAt and expiresAt stay strings.
 */
package app.elsalor.messenger.data.chat.model

import app.elsalor.messenger.core.common.model.LocationData
import app.elsalor.messenger.core.common.model.MessageContentType
import app.elsalor.messenger.core.common.model.Poll
import app.elsalor.messenger.core.common.model.Reaction
import app.elsalor.messenger.core.common.model.StickerMessagePayload

/**
 * Only id, senderId, senderName, text, createdAt and isMine must be passed, and text may be null.
 * Every other field has a default, and contentType starts as Text. Being a data class, equality
 * compares every field, and changing a flag such as read means making a copy.
 */
data class RemoteChatMessage(
    val id: String,
    val clientRequestId: String? = null,
    val senderId: String,
    val senderName: String,
    val text: String?,
    val createdAt: String,
    val isMine: Boolean,
    val read: Boolean = false,
    val isEdited: Boolean = false,
    val mediaUrl: String? = null,
    val mediaType: String? = null,
    val mediaName: String? = null,
    val reactions: List<Reaction> = emptyList(),
    val replyToMessageId: String? = null,
    /** Display name of the person whose message this was forwarded from. */
    val forwardedFromSenderName: String? = null,
    /** Text of the original message this was forwarded from. */
    val forwardedFromText: String? = null,
    val encryptedText: String? = null,
    val iv: String? = null,
    val isPinned: Boolean = false,
    /** Ids of the users mentioned in this message. */
    val mentionedUserIds: List<String> = emptyList(),
    /** True when the current user is mentioned in this message. */
    val isMentioned: Boolean = false,
    /** Number of comments on this message. */
    val commentCount: Int = 0,
    /** Number of views of this message. */
    val viewCount: Int = 0,
    val contentType: MessageContentType = MessageContentType.Text,
    val sticker: StickerMessagePayload? = null,
    val poll: Poll? = null,
    val location: LocationData? = null,
    val isRoundVideo: Boolean = false,
    val expiresAt: String? = null
)
