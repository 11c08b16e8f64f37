/*
 * Unblocks a user in the current chat, the counterpart of BlockGroupMemberFunction, as a suspend
 * function that takes the user id.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

class UnblockGroupMemberFunction(
    private val groupChatRepository: ChatRepository,
    private val currentRoute: AppRoute
) : suspend (String) -> Unit {
    override suspend fun invoke(userId: String) {
        // Throws ClassCastException if the route captured at construction is not a chat route.
        val chatId = (currentRoute as AppRoute.Chat).chatId
        groupChatRepository.unblockGroupMember(chatId, userId)
    }
}
