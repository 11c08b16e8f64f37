/*
 * Looks up the blocked members of the group whose chat the current route shows.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.GroupBlockedMember
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun fetchBlockedGroupMembers(
    groupChatRepository: ChatRepository,
    currentRoute: AppRoute,
): List<GroupBlockedMember> {
    // The route must be AppRoute.Chat; any other route makes this cast throw ClassCastException.
    val chatId = (currentRoute as AppRoute.Chat).chatId
    return groupChatRepository.getBlockedGroupMembers(chatId)
}
