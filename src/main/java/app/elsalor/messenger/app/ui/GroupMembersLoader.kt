/*
 * Returns the members of the group whose profile is open; the route must be a ChatProfile, or the
 * cast throws.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.GroupMember
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun loadGroupMembers(
    profileChatRepository: ChatRepository,
    currentRoute: AppRoute,
): List<GroupMember> =
    profileChatRepository.getGroupMembers((currentRoute as AppRoute.ChatProfile).chatId)
