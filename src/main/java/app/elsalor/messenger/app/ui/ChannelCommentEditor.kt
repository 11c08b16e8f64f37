/*
 * Replaces a comment's text in the route's chat and returns the post's comments as reloaded
 * afterwards.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentsResult
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal class ChannelCommentEditor(
    private val groupChatRepository: ChatRepository,
    private val currentRoute: AppRoute,
) {
    suspend operator fun invoke(
        messageId: String,
        commentId: String,
        text: String,
    ): ChannelCommentsResult {
        // The route must be a chat route, otherwise this cast throws ClassCastException.
        val chatId = (currentRoute as AppRoute.Chat).chatId
        groupChatRepository.editChannelComment(chatId, commentId, text)
        // Read only after the edit returns, so the list is fetched after the change.
        return groupChatRepository.getChannelPostComments(chatId, messageId)
    }
}
