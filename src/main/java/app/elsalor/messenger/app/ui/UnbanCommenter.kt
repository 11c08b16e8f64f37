/*
 * Lifts a commenter's ban in the chat named by the current route; it returns nothing, so no ban
 * list is updated here.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun unbanCommenter(profileChatRepository: ChatRepository, currentRoute: AppRoute, commenterId: String) {
    // The cast throws ClassCastException unless the route is ChatProfile.
    val chatId = (currentRoute as AppRoute.ChatProfile).chatId
    profileChatRepository.unbanChannelCommenter(chatId, commenterId)
}
