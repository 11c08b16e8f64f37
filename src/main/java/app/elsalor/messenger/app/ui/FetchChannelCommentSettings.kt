/*
 * Fetches the comment settings for the channel identified by the current chat route, suspending
 * while the repository answers.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentSettings
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun fetchChannelCommentSettings(
    groupChatRepository: ChatRepository,
    currentRoute: AppRoute,
): ChannelCommentSettings {
    // A non-Chat route makes this cast throw.
    val chatId = (currentRoute as AppRoute.Chat).chatId
    return groupChatRepository.getChannelCommentSettings(chatId)
}
