/*
 * Replaces a channel comment's text in the current chat, then fetches the post's comments so the
 * caller receives the updated list in one result.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentsResult
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

class EditChannelCommentFunction(
    private val groupChatRepository: ChatRepository,
    private val currentRoute: AppRoute
) : suspend (String, String, String) -> ChannelCommentsResult {
    override suspend fun invoke(postId: String, commentId: String, text: String): ChannelCommentsResult {
        // Fails with ClassCastException when the instance was built with a route other than
        // AppRoute.Chat. The chat id stays fixed for the instance's lifetime.
        val chatId = (currentRoute as AppRoute.Chat).chatId
        groupChatRepository.editChannelComment(chatId, commentId, text)
        return groupChatRepository.getChannelPostComments(chatId, postId)
    }
}
