/*
 * Stores a permissions object for the current route's group chat and returns nothing, so callers
 * get no updated copy from it; the route must be AppRoute.Chat.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.GroupPermissions
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun saveGroupPermissions(
    repository: ChatRepository,
    currentRoute: AppRoute,
    permissions: GroupPermissions,
) {
    repository.updateGroupPermissions((currentRoute as AppRoute.Chat).chatId, permissions)
}
