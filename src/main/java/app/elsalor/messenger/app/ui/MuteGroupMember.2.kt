/*
 * Mutes one member of the profile route's chat for the given duration.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

suspend fun muteProfileGroupMember(repository: ChatRepository, route: AppRoute, memberId: String, muteDuration: Int) {
    val chatId = (route as AppRoute.ChatProfile).chatId
    // muteDuration is passed on unchecked, so this function sets no unit or range for it.
    repository.muteGroupMember(chatId, memberId, muteDuration)
}
