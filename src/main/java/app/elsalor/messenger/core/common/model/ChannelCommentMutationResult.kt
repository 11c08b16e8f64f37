/*
 * Pairs a comment after a change with the comment count returned alongside it.
 */
package app.elsalor.messenger.core.common.model

data class ChannelCommentMutationResult(
    val comment: ChannelComment,
    val commentCount: Int,
)
