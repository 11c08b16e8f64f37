/*
 * Sets a chat's muted flag through the repository, then calls the caller's bootstrap refresh. Any
 * exception from either step shows the same notifications-update snackbar, and the two steps run
 * strictly in that order.
 */
package app.elsalor.messenger.app.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import app.elsalor.messenger.app.R
import app.elsalor.messenger.core.common.repository.ChatRepository

import kotlinx.coroutines.CoroutineScope

private class UpdateChatMuteAction(
    private val chatRepository: ChatRepository,
    private val chatId: String,
    private val isMuted: Boolean,
    private val onRefreshBootstrap: () -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
) {
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        try {
            // UpdateChatPinAction passes isPinned in the second slot. Here that slot gets null and
            // only the third slot carries isMuted.
            chatRepository.updateChatPreferences(chatId, null, isMuted)
        } catch (error: Exception) {
            showFailure()
            // A failed update skips the refresh entirely.
            return
        }
        try {
            onRefreshBootstrap()
        } catch (error: Exception) {
            // A refresh failure shows the same message even though the mute change already
            // succeeded.
            showFailure()
        }
    }

    private suspend fun showFailure() {
        snackbarHostState.showSnackbar(
            context.getString(R.string.shell_notifications_update_failed)
        )
    }
}
