/*
 * Returns the member list of the chat named by a ChatProfile route; any other route type throws
 * ClassCastException.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.GroupMember
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun loadMainShellGroupMembers(
    repository: ChatRepository,
    route: AppRoute,
): List<GroupMember> =
    repository.getGroupMembers((route as AppRoute.ChatProfile).chatId)
