package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute

class DisappearingChangeAction(
    private val groupChatRepository: ChatRepository,
    private val currentRoute: AppRoute,
    private val onRefreshBootstrap: () -> Unit,
) {
    /**
     * If the route is not a Chat, the cast throws before anything is written.
     */
    suspend operator fun invoke(seconds: Int?) {
        // Only used while a chat screen is open, so the route is a chat route.
        groupChatRepository.setDisappearing((currentRoute as AppRoute.Chat).chatId, seconds)
        // Runs only after setDisappearing returns; a thrown error skips the refresh.
        onRefreshBootstrap()
    }
}
