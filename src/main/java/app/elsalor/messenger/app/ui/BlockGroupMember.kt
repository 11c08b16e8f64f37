/*
 * Sends a block request for one member of the chat named by a profile route.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

suspend fun blockGroupMember(repository: ChatRepository, route: AppRoute, memberId: String) {
    // This cast throws ClassCastException unless route is a ChatProfile.
    val chatId = (route as AppRoute.ChatProfile).chatId
    repository.blockGroupMember(chatId, memberId)
}
