/*
 * Sets or clears admin rights for one member of the chat named by the route fixed at construction.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.navigation.AppRoute

private class SetGroupMemberAdminAction(
    private val groupChatRepository: app.elsalor.messenger.core.common.repository.ChatRepository,
    private val currentRoute: AppRoute
) {
    suspend operator fun invoke(memberId: String, admin: Boolean) {
        // The named arguments pass the route's chatId as groupId and memberId as userId.
        groupChatRepository.setGroupMemberAdmin(
            groupId = (currentRoute as AppRoute.Chat).chatId,
            userId = memberId,
            isAdmin = admin
        )
    }
}
