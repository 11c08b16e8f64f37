/*
 * Asks the repository for an invite link to the chat named by the route fixed at construction, and
 * returns whatever the repository yields.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.navigation.AppRoute

private class CreateInviteLinkAction(
    private val groupChatRepository: app.elsalor.messenger.core.common.repository.ChatRepository,
    private val currentRoute: AppRoute
) {
    suspend operator fun invoke() = groupChatRepository.createInviteLink((currentRoute as AppRoute.Chat).chatId)
}
