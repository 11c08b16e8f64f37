/*
 * Fetches the comment bans for the chat named by the route given at construction, using the
 * injected repository.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentBan
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal class ChannelCommentBansLoader(
    private val groupChatRepository: ChatRepository,
    private val currentRoute: AppRoute,
) {
    suspend operator fun invoke(): List<ChannelCommentBan> {
        // Throws ClassCastException unless the route is a chat route.
        val chatId = (currentRoute as AppRoute.Chat).chatId
        return groupChatRepository.getChannelCommentBans(chatId)
    }
}
