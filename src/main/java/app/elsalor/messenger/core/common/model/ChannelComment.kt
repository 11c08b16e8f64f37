/*
 * Holds one comment left under a channel post, linked to its channel, post message and author by
 * string ids.
 */
package app.elsalor.messenger.core.common.model

/**
 * Text, media fields and sticker are each nullable, beside a contentType giving the comment's
 * kind.
 */
data class ChannelComment(
    val id: String,
    val channelId: String,
    val postMessageId: String,
    val authorUserId: String,
    val authorMode: String,
    val contentType: MessageContentType,
    val text: String?,
    val mediaUrl: String?,
    val mediaType: String?,
    val mediaName: String?,
    val sticker: StickerMessagePayload?,
    val createdAt: String,
    val isEdited: Boolean,
    val senderName: String,
    val senderAvatarUrl: String?,
    val isMine: Boolean,
)
