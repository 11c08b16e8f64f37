/*
 * Lifts a commenter's ban in the channel of a chat profile route.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

private suspend fun unbanChannelCommenter(
    repository: ChatRepository,
    route: AppRoute,
    commenterId: String
) {
    // The cast throws for routes other than AppRoute.ChatProfile.
    repository.unbanChannelCommenter((route as AppRoute.ChatProfile).chatId, commenterId)
}
