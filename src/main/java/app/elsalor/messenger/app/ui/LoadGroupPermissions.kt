/*
 * Loads the permission settings of the group shown by the current route, taking the chat id from
 * AppRoute.Chat; any other route throws ClassCastException.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.GroupPermissions
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun loadGroupPermissions(
    repository: ChatRepository,
    currentRoute: AppRoute,
): GroupPermissions {
    return repository.getGroupPermissions((currentRoute as AppRoute.Chat).chatId)
}
