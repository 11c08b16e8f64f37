/*
 * Sends the edited group title, description, avatar and slow-mode settings for the profile route's
 * chat to the repository in one call.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun updateGroup(
    repository: ChatRepository,
    route: AppRoute,
    title: String,
    description: String,
    avatarMime: String,
    avatarDataBase64: String,
    clearAvatar: Boolean?,
    slowModeSecondsEnabled: Boolean?
) {
    val chatId = (route as AppRoute.ChatProfile).chatId
    // Arguments are passed by position, so their order must match the repository method's
    // parameter order.
    repository.updateGroup(
        chatId,
        title,
        description,
        avatarMime,
        avatarDataBase64,
        clearAvatar,
        slowModeSecondsEnabled
    )
}
