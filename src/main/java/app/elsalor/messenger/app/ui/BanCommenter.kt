/*
 * Bans a commenter from the chat named by the current route, passing the reason and note on and
 * returning the repository's ban record.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentBan
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun banCommenter(profileChatRepository: ChatRepository, currentRoute: AppRoute, commenterId: String, reason: String, note: String): ChannelCommentBan {
    // The unchecked cast throws ClassCastException unless the route is ChatProfile.
    val chatId = (currentRoute as AppRoute.ChatProfile).chatId
    return profileChatRepository.banChannelCommenter(chatId, commenterId, reason, note)
}
