/*
 * Forwards edited group settings to the chat repository, taking the chat id from a chat profile
 * route.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun updateGroupSettings(
    repository: ChatRepository,
    route: AppRoute,
    title: String,
    description: String,
    photoUrl: String,
    callSignsText: String,
    notificationsMuted: Boolean?,
    hidden: Boolean?
) {
    // The route must be AppRoute.ChatProfile or the cast throws ClassCastException; photoUrl is
    // passed before description here.
    repository.updateGroup(
        (route as AppRoute.ChatProfile).chatId,
        title,
        photoUrl,
        description,
        callSignsText,
        notificationsMuted,
        hidden
    )
}
