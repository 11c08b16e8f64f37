/*
 * Fetches the channel comment settings for the chat that a ChatProfile route names, and returns
 * the repository's result unchanged.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.ChannelCommentSettings
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

suspend fun loadProfileChannelCommentSettings(repository: ChatRepository, route: AppRoute): ChannelCommentSettings {
    // Any route that is not a ChatProfile fails here with ClassCastException.
    val chatId = (route as AppRoute.ChatProfile).chatId
    return repository.getChannelCommentSettings(chatId)
}
