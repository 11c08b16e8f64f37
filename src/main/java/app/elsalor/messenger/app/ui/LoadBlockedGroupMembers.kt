/*
 * Fetches the blocked members of the chat shown by the current route; the route must be
 * AppRoute.Chat, or the cast throws ClassCastException.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.GroupBlockedMember
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun loadBlockedGroupMembers(
    repository: ChatRepository,
    currentRoute: AppRoute,
): List<GroupBlockedMember> {
    return repository.getBlockedGroupMembers((currentRoute as AppRoute.Chat).chatId)
}
