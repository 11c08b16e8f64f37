/*
 * Lifts a block on a member, given by handle, in the chat named by the route; nothing is returned.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal class GroupMemberUnblocker(
    private val groupChatRepository: ChatRepository,
    private val currentRoute: AppRoute,
) {
    suspend operator fun invoke(userHandle: String) {
        // Throws ClassCastException if the route is not a chat route.
        val chatId = (currentRoute as AppRoute.Chat).chatId
        groupChatRepository.unblockGroupMember(chatId, userHandle)
    }
}
