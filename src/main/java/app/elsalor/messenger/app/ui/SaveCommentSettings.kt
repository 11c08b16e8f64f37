/*
 * Sends new comment settings for the chat named by the current route to the repository and returns
 * the settings the repository gives back.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentSettings
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun saveCommentSettings(profileChatRepository: ChatRepository, currentRoute: AppRoute, settings: ChannelCommentSettings): ChannelCommentSettings {
    // Any route other than ChatProfile makes this cast throw ClassCastException.
    val chatId = (currentRoute as AppRoute.ChatProfile).chatId
    return profileChatRepository.updateChannelCommentSettings(chatId, settings)
}
