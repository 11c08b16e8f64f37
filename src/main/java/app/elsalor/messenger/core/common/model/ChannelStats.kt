/*
 * Immutable data holder for channel member counts, post activity and an optional last-post
 * timestamp string.
 */
package app.elsalor.messenger.core.common.model

data class ChannelStats(
    val subscriberCount: Int,
    val authorCount: Int,
    val ownerCount: Int,
    val postCount: Int,
    val postsLast7Days: Int,
    val postsReadAtLeastOnce: Int,
    val lastPostAt: String?,
)
