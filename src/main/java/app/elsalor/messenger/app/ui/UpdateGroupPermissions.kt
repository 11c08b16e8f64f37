/*
 * Saves new group permissions for the chat named by a chat profile route, through the chat
 * repository.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.GroupPermissions
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun updateGroupPermissions(
    repository: ChatRepository,
    route: AppRoute,
    permissions: GroupPermissions
) {
    // The route must be a ChatProfile; any other route makes this cast throw ClassCastException.
    val chatId = (route as AppRoute.ChatProfile).chatId
    repository.updateGroupPermissions(chatId, permissions)
}
