/*
 * Blocks a user in the current chat, exposed as a suspend function that takes the user id.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

class BlockGroupMemberFunction(
    private val groupChatRepository: ChatRepository,
    private val currentRoute: AppRoute
) : suspend (String) -> Unit {
    override suspend fun invoke(userId: String) {
        // The cast throws ClassCastException unless the route captured at construction is a chat
        // route.
        val chatId = (currentRoute as AppRoute.Chat).chatId
        groupChatRepository.blockGroupMember(chatId, userId)
    }
}
