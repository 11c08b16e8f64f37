package app.elsalor.messenger.core.common.model

/**
 * Настройки комментариев канала и права текущего пользователя в комментариях.
 */
data class ChannelCommentSettings(
    val commentsEnabled: Boolean,
    val allowImage: Boolean,
    val allowVideo: Boolean,
    val allowAudio: Boolean,
    val allowFile: Boolean,
    val allowRoundVideo: Boolean,
    val allowSticker: Boolean,
    val isMember: Boolean,
    val canManage: Boolean,
    val canComment: Boolean,
    val isBanned: Boolean,
    val banReason: String?,
    val bannedUntil: String?,
)
