/*
 * Grants or revokes admin rights for one member of the profile route's chat, depending on isAdmin.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun setGroupMemberAdmin(
    repository: ChatRepository,
    route: AppRoute,
    memberId: String,
    isAdmin: Boolean
) {
    val chatId = (route as AppRoute.ChatProfile).chatId
    repository.setGroupMemberAdmin(chatId, memberId, isAdmin)
}
