/*
 * Fetches channel statistics for the chat named by a profile route.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelStats
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

suspend fun loadProfileChannelStats(repository: ChatRepository, route: AppRoute): ChannelStats {
    // Callers must pass a ChatProfile route, or this cast throws.
    val chatId = (route as AppRoute.ChatProfile).chatId
    return repository.getChannelStats(chatId)
}
