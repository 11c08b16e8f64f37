/*
 * Deletes the chat named by the AppRoute.Chat route held since construction, so later navigation
 * does not change which chat is deleted.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.navigation.AppRoute

private class DeleteChatAction(
    private val groupChatRepository: app.elsalor.messenger.core.common.repository.ChatRepository,
    private val currentRoute: AppRoute
) {
    suspend operator fun invoke() {
        groupChatRepository.deleteChat((currentRoute as AppRoute.Chat).chatId)
    }
}
