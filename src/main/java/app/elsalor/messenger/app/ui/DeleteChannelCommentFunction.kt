/*
 * Deletes a channel comment in the current chat and returns the post's comments as reloaded
 * afterwards.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentsResult
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

class DeleteChannelCommentFunction(
    private val groupChatRepository: ChatRepository,
    private val currentRoute: AppRoute
) : suspend (String, String) -> ChannelCommentsResult {
    override suspend fun invoke(postId: String, commentId: String): ChannelCommentsResult {
        val chatId = (currentRoute as AppRoute.Chat).chatId
        // Only the comment id selects what is deleted. postId is used just for the reload that
        // follows, which runs only if the delete does not throw.
        groupChatRepository.deleteChannelComment(chatId, commentId)
        return groupChatRepository.getChannelPostComments(chatId, postId)
    }
}
