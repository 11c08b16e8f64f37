/*
 * Bans the author of a comment in the route's chat, passing post, comment and reason, and returns
 * the ban the repository gives back.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentBan
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal class ChannelCommenterBanner(
    private val groupChatRepository: ChatRepository,
    private val currentRoute: AppRoute,
) {
    suspend operator fun invoke(
        messageId: String,
        commentId: String,
        reason: String,
    ): ChannelCommentBan {
        // Throws ClassCastException for any non-chat route.
        val chatId = (currentRoute as AppRoute.Chat).chatId
        return groupChatRepository.banChannelCommenter(chatId, messageId, commentId, reason)
    }
}
