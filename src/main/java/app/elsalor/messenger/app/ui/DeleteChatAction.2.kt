/*
 * Deletes one chat through the repository, then calls the caller's bootstrap refresh. If either
 * step throws, one localized snackbar reports the failure. Each step has its own try block, so a
 * refresh error is still reported after a successful delete.
 */
package app.elsalor.messenger.app.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import app.elsalor.messenger.app.R
import app.elsalor.messenger.core.common.repository.ChatRepository

import kotlinx.coroutines.CoroutineScope

internal class ChatListDeleteChatAction(
    private val chatRepository: ChatRepository,
    private val chatId: String,
    private val onRefreshBootstrap: () -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        try {
            chatRepository.deleteChat(chatId)
        } catch (error: Exception) {
            showFailure()
            // Returning here skips the refresh, so a failed delete never calls onRefreshBootstrap.
            return
        }
        try {
            onRefreshBootstrap()
        } catch (error: Exception) {
            showFailure()
        }
    }

    /**
     * showSnackbar suspends until the snackbar is dismissed, so invoke does not return until the
     * message is gone.
     */
    private suspend fun showFailure() {
        snackbarHostState.showSnackbar(
            context.getString(R.string.shell_delete_chat_failed)
        )
    }
}
