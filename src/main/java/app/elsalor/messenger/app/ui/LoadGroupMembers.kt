/*
 * Suspending call that fetches group members from the repository for the chat id carried by the
 * route.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.GroupMember
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

private class LoadGroupMembers(
    private val repository: ChatRepository,
    private val route: AppRoute
) {
    suspend operator fun invoke(): List<GroupMember> {
        // The route must be AppRoute.Chat, or this cast throws ClassCastException.
        val chatId = (route as AppRoute.Chat).chatId
        return repository.getGroupMembers(chatId)
    }
}
