/*
 * Saves comment settings for the channel shown by a chat profile route through the repository.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentSettings
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

/**
 * The route must be AppRoute.ChatProfile, or the cast throws; its chatId is sent as channelId, and
 * the repository's returned settings come back.
 */
private suspend fun updateProfileChannelCommentSettings(
    repository: ChatRepository,
    route: AppRoute,
    settings: ChannelCommentSettings
): ChannelCommentSettings = repository.updateChannelCommentSettings(
    channelId = (route as AppRoute.ChatProfile).chatId,
    settings = settings
)
