/*
 * Fetches the permission settings for the group whose chat the current route shows.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.GroupPermissions
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun fetchGroupPermissions(
    groupChatRepository: ChatRepository,
    currentRoute: AppRoute,
): GroupPermissions {
    // The cast fails with ClassCastException on any non-Chat route.
    val chatId = (currentRoute as AppRoute.Chat).chatId
    return groupChatRepository.getGroupPermissions(chatId)
}
