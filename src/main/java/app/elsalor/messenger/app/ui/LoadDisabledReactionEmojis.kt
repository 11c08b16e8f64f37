/*
 * Reads the list of disabled reaction emojis for the profile route's chat.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

suspend fun loadDisabledReactionEmojis(repository: ChatRepository, route: AppRoute): List<String> {
    // The cast throws ClassCastException for any other route.
    val chatId = (route as AppRoute.ChatProfile).chatId
    return repository.getDisabledReactionEmojis(chatId)
}
