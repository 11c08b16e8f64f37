/*
 * Adds a member to the chat named by the route fixed at construction.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.navigation.AppRoute

private class AddGroupMemberAction(
    private val groupChatRepository: app.elsalor.messenger.core.common.repository.ChatRepository,
    private val currentRoute: AppRoute
) {
    suspend operator fun invoke(memberId: String) {
        // A route other than AppRoute.Chat makes this cast throw ClassCastException.
        groupChatRepository.addGroupMember((currentRoute as AppRoute.Chat).chatId, memberId)
    }
}
