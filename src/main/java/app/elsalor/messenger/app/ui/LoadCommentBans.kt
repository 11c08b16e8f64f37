/*
 * Fetches the comment bans for the chat named by the current route and returns the repository's
 * list as is.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentBan
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun loadCommentBans(profileChatRepository: ChatRepository, currentRoute: AppRoute): List<ChannelCommentBan> {
    // The cast throws ClassCastException when the route is not ChatProfile.
    val chatId = (currentRoute as AppRoute.ChatProfile).chatId
    return profileChatRepository.getChannelCommentBans(chatId)
}
