/*
 * Saves the disabled reaction emoji list for the profile route's chat.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

suspend fun saveDisabledReactionEmojis(repository: ChatRepository, route: AppRoute, emojis: List<String>): List<String> {
    val chatId = (route as AppRoute.ChatProfile).chatId
    // Returns the list that the repository gives back, not the emojis argument.
    return repository.setDisabledReactionEmojis(chatId, emojis)
}
