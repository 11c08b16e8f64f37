/*
 * Reads the comment settings of the channel open in the current route, using that route's chat id
 * as the key.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentSettings
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun loadChannelCommentSettings(
    repository: ChatRepository,
    currentRoute: AppRoute,
): ChannelCommentSettings {
    // Any route other than AppRoute.Chat makes this cast throw ClassCastException before the
    // repository is reached.
    return repository.getChannelCommentSettings((currentRoute as AppRoute.Chat).chatId)
}
