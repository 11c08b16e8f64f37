/*
 * Saves new comment settings for the current chat's channel and returns the settings the
 * repository reports back.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentSettings
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun updateChannelCommentSettings(
    groupChatRepository: ChatRepository,
    currentRoute: AppRoute,
    settings: ChannelCommentSettings,
): ChannelCommentSettings {
    // A non-Chat route throws here, before the update is sent.
    val chatId = (currentRoute as AppRoute.Chat).chatId
    return groupChatRepository.updateChannelCommentSettings(chatId, settings)
}
