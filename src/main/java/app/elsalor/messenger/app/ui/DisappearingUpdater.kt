/*
 * Saves a chat's disappearing-message setting, then triggers a bootstrap refresh.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

internal suspend fun setDisappearingAndRefresh(
    profileChatRepository: ChatRepository,
    currentRoute: AppRoute,
    onRefreshBootstrap: () -> Unit,
    value: Int?,
) {
    // The cast and repository errors are not caught, so on failure onRefreshBootstrap is skipped.
    profileChatRepository.setDisappearing(
        (currentRoute as AppRoute.ChatProfile).chatId,
        value,
    )
    onRefreshBootstrap()
}
