/*
 * Loads the blocked-member list for the chat named by a profile route.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.GroupBlockedMember
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

suspend fun loadProfileBlockedGroupMembers(repository: ChatRepository, route: AppRoute): List<GroupBlockedMember> {
    // The unchecked cast throws ClassCastException for any other route type, before the repository
    // is called.
    val chatId = (route as AppRoute.ChatProfile).chatId
    return repository.getBlockedGroupMembers(chatId)
}
