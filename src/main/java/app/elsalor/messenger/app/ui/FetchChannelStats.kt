/*
 * Fetches statistics for the channel named by the current chat route's id.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelStats
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun fetchChannelStats(
    groupChatRepository: ChatRepository,
    currentRoute: AppRoute,
): ChannelStats {
    // Throws ClassCastException unless the route is AppRoute.Chat.
    val chatId = (currentRoute as AppRoute.Chat).chatId
    return groupChatRepository.getChannelStats(chatId)
}
