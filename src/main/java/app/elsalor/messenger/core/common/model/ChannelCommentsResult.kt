package app.elsalor.messenger.core.common.model

/**
 * Комментарии к посту канала.
 */
data class ChannelCommentsResult(
    val comments: List<ChannelComment>,
    val commentCount: Int,
)
