/*
 * Jumps to a pending scroll target for the current chat, but only once the thread is neither
 * loading nor in error.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.State

import app.elsalor.messenger.core.navigation.AppRoute
import app.elsalor.messenger.feature.chat.ChatThreadUiState
import app.elsalor.messenger.feature.chat.controller.ChatThreadController

suspend fun scrollToMessage(
    navState: MainShellState,
    currentRoute: AppRoute.Chat,
    controller: ChatThreadController,
    threadState: State<ChatThreadUiState>,
) {
    val targetId = navState.scrollTarget(currentRoute.chatId)
    if (targetId != null &&
        threadState.value !is ChatThreadUiState.Loading &&
        threadState.value !is ChatThreadUiState.Error
    ) {
        controller.jumpToMessage(targetId)
        // Consumed only after a jump, so a target set while the thread is loading is kept and
        // retried on a later call.
        navState.consumeScrollToMessage()
    }
}
