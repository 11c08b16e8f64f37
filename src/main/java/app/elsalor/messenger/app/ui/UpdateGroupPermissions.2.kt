/*
 * Sends new group permissions for the current chat to the repository and returns nothing to the
 * caller.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.GroupPermissions
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun updateChatGroupPermissions(
    groupChatRepository: ChatRepository,
    currentRoute: AppRoute,
    permissions: GroupPermissions,
) {
    // A non-Chat route throws here, so no update is sent.
    val chatId = (currentRoute as AppRoute.Chat).chatId
    groupChatRepository.updateGroupPermissions(chatId, permissions)
}
