/*
 * Loads the comments of one channel post in the current chat. The create, edit and delete
 * functions return this same repository call's result after making their change.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentsResult
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

class GetChannelPostCommentsFunction(
    private val groupChatRepository: ChatRepository,
    private val currentRoute: AppRoute
) : suspend (String) -> ChannelCommentsResult {
    override suspend fun invoke(postId: String): ChannelCommentsResult {
        val chatId = (currentRoute as AppRoute.Chat).chatId
        // The chat id from the route and the given post id together select the comments.
        return groupChatRepository.getChannelPostComments(chatId, postId)
    }
}
