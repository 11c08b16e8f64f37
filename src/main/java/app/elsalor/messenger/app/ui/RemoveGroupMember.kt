/*
 * Removes the member with the given id from the chat whose id the profile route holds.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun removeGroupMember(
    repository: ChatRepository,
    route: AppRoute,
    memberId: String
) {
    val chatId = (route as AppRoute.ChatProfile).chatId
    repository.removeGroupMember(chatId, memberId)
}
