/*
 * Sets a chat's pinned flag through the repository, then calls the caller's bootstrap refresh. An
 * exception from either step shows a pin-update snackbar, and the refresh runs only after the
 * update returns.
 */
package app.elsalor.messenger.app.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import app.elsalor.messenger.app.R
import app.elsalor.messenger.core.common.repository.ChatRepository

import kotlinx.coroutines.CoroutineScope

private class UpdateChatPinAction(
    private val chatRepository: ChatRepository,
    private val chatId: String,
    private val isPinned: Boolean,
    private val onRefreshBootstrap: () -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        try {
            // isPinned takes the slot where the mute action passes null, and null takes the slot
            // where that action passes isMuted.
            chatRepository.updateChatPreferences(chatId, isPinned, null)
        } catch (error: Exception) {
            showFailure()
            // A failed update skips the refresh.
            return
        }
        try {
            onRefreshBootstrap()
        } catch (error: Exception) {
            showFailure()
        }
    }

    /**
     * invoke waits here until the snackbar is dismissed, because showSnackbar suspends.
     */
    private suspend fun showFailure() {
        snackbarHostState.showSnackbar(
            context.getString(R.string.shell_pin_update_failed)
        )
    }
}
