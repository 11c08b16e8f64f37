/*
 * Deletes the chat whose id the profile route holds by passing that id to the repository.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun deleteChat(
    repository: ChatRepository,
    route: AppRoute
) {
    val chatId = (route as AppRoute.ChatProfile).chatId
    repository.deleteChat(chatId)
}
