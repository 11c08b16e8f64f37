/*
 * Bans a user from commenting in the current chat, passing the message id and reason to the
 * repository and returning its ban record or null.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentBan
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

class BanChannelCommenterAction(
    private val groupChatRepository: ChatRepository,
    private val currentRoute: AppRoute,
) {
    suspend operator fun invoke(
        userId: String,
        messageId: String,
        reason: String,
    ): ChannelCommentBan? {
        // The cast throws if the route given at construction is not a chat route.
        return groupChatRepository.banChannelCommenter(
            (currentRoute as AppRoute.Chat).chatId,
            userId,
            messageId,
            reason,
        )
    }
}
