/*
 * Sends a chat's mute flag to the chat repository, with null as the second argument, then
 * refreshes bootstrap. Any exception skips the refresh and shows a notification-update failure
 * snackbar.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import app.elsalor.messenger.app.R
import app.elsalor.messenger.core.common.repository.ChatRepository

internal suspend fun updateChatPreferencesAction(
    repository: ChatRepository,
    chatId: String,
    mute: Boolean,
    onRefreshBootstrap: () -> Unit,
    snackbarHostState: SnackbarHostState,
    context: Context
) {
    try {
        repository.updateChatPreferences(
            chatId,
            null,
            mute
        )
        onRefreshBootstrap()
    } catch (_: Exception) {
        // Unlike the block actions, no local override state is rolled back here.
        snackbarHostState.showSnackbar(
            context.getString(R.string.shell_notifications_update_failed)
        )
    }
}
