/*
 * Groups a user's id, username, display name and nullable avatar URL.
 */
package app.elsalor.messenger.feature.chat

data class ChannelCommentBanPrefill(
    val userId: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String?
)
