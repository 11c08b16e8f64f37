/*
 * Creates a new invite link for the chat named by the profile route and returns the link the
 * repository gives back.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.GroupInviteLink
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun createInviteLink(
    repository: ChatRepository,
    route: AppRoute
): GroupInviteLink {
    val chatId = (route as AppRoute.ChatProfile).chatId
    return repository.createInviteLink(chatId)
}
