/*
 * Deletes one comment in the route's chat, then reloads the comments of the given post so the
 * caller gets the list as it stands after the deletion.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentsResult
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal class ChannelCommentDeleter(
    private val groupChatRepository: ChatRepository,
    private val currentRoute: AppRoute,
) {
    suspend operator fun invoke(
        messageId: String,
        commentId: String,
    ): ChannelCommentsResult {
        val chatId = (currentRoute as AppRoute.Chat).chatId
        // Runs before the reload; if it throws, nothing is fetched.
        groupChatRepository.deleteChannelComment(chatId, commentId)
        return groupChatRepository.getChannelPostComments(chatId, messageId)
    }
}
