/*
 * Looks up the invite link of the current route's chat; a null from the repository is passed
 * straight back, meaning no link.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.GroupInviteLink
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun loadGroupInviteLink(
    repository: ChatRepository,
    currentRoute: AppRoute,
): GroupInviteLink? {
    // The cast fails with ClassCastException unless the current route is AppRoute.Chat.
    return repository.getInviteLink((currentRoute as AppRoute.Chat).chatId)
}
