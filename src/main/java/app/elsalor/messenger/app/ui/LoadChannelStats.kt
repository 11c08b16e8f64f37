/*
 * Returns the repository's statistics for the channel whose chat id comes from the current route,
 * which has to be AppRoute.Chat.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelStats
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun loadChannelStats(
    repository: ChatRepository,
    currentRoute: AppRoute,
): ChannelStats {
    return repository.getChannelStats((currentRoute as AppRoute.Chat).chatId)
}
