package app.elsalor.messenger.core.common.model

/**
 * Карточка канала для предпросмотра.
 */
data class ChannelPreview(
    val id: String,
    val name: String,
    val avatarUrl: String?,
    val membersCount: Int,
    val allowSelfSubscribe: Boolean,
    val isMember: Boolean,
    val isAdmin: Boolean,
)
