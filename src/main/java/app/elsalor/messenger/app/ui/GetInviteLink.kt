/*
 * Fetches the current invite link of the chat on the profile route, giving null when the
 * repository has none.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.GroupInviteLink
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun getInviteLink(
    repository: ChatRepository,
    route: AppRoute
): GroupInviteLink? {
    val chatId = (route as AppRoute.ChatProfile).chatId
    return repository.getInviteLink(chatId)
}
