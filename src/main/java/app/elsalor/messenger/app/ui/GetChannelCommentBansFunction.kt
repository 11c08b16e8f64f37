/*
 * Returns the channel comment bans for the chat named by the route given at construction, as a
 * suspend function that takes no arguments.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentBan
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

class GetChannelCommentBansFunction(
    private val groupChatRepository: ChatRepository,
    private val currentRoute: AppRoute
) : suspend () -> List<ChannelCommentBan> {
    override suspend fun invoke(): List<ChannelCommentBan> {
        // A non-chat route makes this cast throw before any repository call is made.
        val chatId = (currentRoute as AppRoute.Chat).chatId
        return groupChatRepository.getChannelCommentBans(chatId)
    }
}
