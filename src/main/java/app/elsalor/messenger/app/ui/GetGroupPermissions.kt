/*
 * Looks up the permission settings of the group behind the profile route and returns them as the
 * repository gives them.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.GroupPermissions
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun getGroupPermissions(
    repository: ChatRepository,
    route: AppRoute
): GroupPermissions {
    val chatId = (route as AppRoute.ChatProfile).chatId
    return repository.getGroupPermissions(chatId)
}
