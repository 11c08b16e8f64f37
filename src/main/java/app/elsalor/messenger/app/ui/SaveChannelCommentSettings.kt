/*
 * Writes new comment settings for the current route's channel and returns the settings object the
 * repository hands back, rather than echoing the argument.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentSettings
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun saveChannelCommentSettings(
    repository: ChatRepository,
    currentRoute: AppRoute,
    settings: ChannelCommentSettings,
): ChannelCommentSettings {
    // A non-chat route makes this cast throw before anything is saved.
    return repository.updateChannelCommentSettings((currentRoute as AppRoute.Chat).chatId, settings)
}
