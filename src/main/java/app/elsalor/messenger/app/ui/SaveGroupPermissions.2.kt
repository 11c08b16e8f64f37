/*
 * Sends updated group permissions for the chat that a ChatProfile route identifies.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.GroupPermissions
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

suspend fun saveProfileGroupPermissions(repository: ChatRepository, route: AppRoute, permissions: GroupPermissions) {
    // Throws ClassCastException if route is any other AppRoute subtype, so the repository is never
    // called with a wrong chat.
    val chatId = (route as AppRoute.ChatProfile).chatId
    repository.updateGroupPermissions(chatId, permissions)
}
