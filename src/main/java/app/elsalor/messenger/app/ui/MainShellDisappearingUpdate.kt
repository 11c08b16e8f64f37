/*
 * Saves the chat's disappearing-message timer, then triggers a bootstrap refresh so the change
 * shows.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun updateMainShellDisappearing(
    repository: ChatRepository,
    route: AppRoute,
    seconds: Int?,
    onRefreshBootstrap: () -> Unit,
) {
    // Throws ClassCastException unless route is a ChatProfile.
    repository.setDisappearing((route as AppRoute.ChatProfile).chatId, seconds)
    onRefreshBootstrap()
}
