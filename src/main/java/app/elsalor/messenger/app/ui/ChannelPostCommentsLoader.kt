/*
 * Reads the comments of one channel post in the chat fixed by the route, with no change made
 * first.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentsResult
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal class ChannelPostCommentsLoader(
    private val groupChatRepository: ChatRepository,
    private val currentRoute: AppRoute,
) {
    suspend operator fun invoke(messageId: String): ChannelCommentsResult {
        // A non-chat route makes this cast throw ClassCastException.
        val chatId = (currentRoute as AppRoute.Chat).chatId
        return groupChatRepository.getChannelPostComments(chatId, messageId)
    }
}
