/*
 * Fetches the member list of the chat named by the route and returns the repository's result
 * unchanged; the route must be AppRoute.Chat.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.navigation.AppRoute

private class GroupMembersFetcher(
    private val groupChatRepository: app.elsalor.messenger.core.common.repository.ChatRepository,
    private val currentRoute: AppRoute
) {
    suspend operator fun invoke() = groupChatRepository.getGroupMembers((currentRoute as AppRoute.Chat).chatId)
}
