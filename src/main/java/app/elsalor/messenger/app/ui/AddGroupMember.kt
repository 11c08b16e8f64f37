/*
 * Adds a user, identified by username, to the chat whose id is read from the profile route.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun addGroupMember(
    repository: ChatRepository,
    route: AppRoute,
    username: String
) {
    // The route must be ChatProfile; any other route type makes this cast throw.
    val chatId = (route as AppRoute.ChatProfile).chatId
    repository.addGroupMember(chatId, username)
}
