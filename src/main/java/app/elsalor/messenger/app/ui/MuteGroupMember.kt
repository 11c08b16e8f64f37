/*
 * Mutes one member of the current route's chat, passing memberId and duration unchanged to the
 * repository; the route must be AppRoute.Chat.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun muteGroupMember(
    repository: ChatRepository,
    currentRoute: AppRoute,
    memberId: String,
    duration: Int,
) {
    repository.muteGroupMember((currentRoute as AppRoute.Chat).chatId, memberId, duration)
}
