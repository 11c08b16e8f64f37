/*
 * Describes a comment ban on one user, with optional reason and end time, and who set it.
 */
package app.elsalor.messenger.core.common.model

data class ChannelCommentBan(
    val userId: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String?,
    val reason: String?,
    val bannedUntil: String?,
    val createdAt: String,
    val createdBy: String,
    val createdByName: String?,
)
