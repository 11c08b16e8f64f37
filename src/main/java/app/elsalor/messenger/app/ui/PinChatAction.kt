/*
 * Pins or unpins a chat through the repository and refreshes bootstrap state on success. Any
 * exception, including one from the refresh, instead shows a localized failure snackbar.
 */
package app.elsalor.messenger.app.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState

import app.elsalor.messenger.app.R
import app.elsalor.messenger.core.common.repository.ChatRepository

import kotlinx.coroutines.CoroutineScope

internal class PinChatAction(
    private val chatRepository: ChatRepository,
    private val chatId: String,
    private val pin: Boolean,
    private val onRefreshBootstrap: () -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
) {
    suspend operator fun invoke(scope: CoroutineScope): Unit {
        try {
            chatRepository.updateChatPreferences(chatId, pin, null)
            onRefreshBootstrap()
        } catch (_: Exception) {
            snackbarHostState.showSnackbar(context.getString(R.string.shell_pin_update_failed))
        }
    }
}
