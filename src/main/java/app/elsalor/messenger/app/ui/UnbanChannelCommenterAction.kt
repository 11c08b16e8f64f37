/*
 * Lifts a user's commenting ban in the chat of the route given at construction; the cast throws if
 * that route is not a chat route.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

class UnbanChannelCommenterAction(
    private val groupChatRepository: ChatRepository,
    private val currentRoute: AppRoute,
) {
    suspend operator fun invoke(userId: String) {
        groupChatRepository.unbanChannelCommenter(
            (currentRoute as AppRoute.Chat).chatId,
            userId,
        )
    }
}
