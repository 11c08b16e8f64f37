/*
 * Unblocks a user and asks for a bootstrap refresh; if either step throws, the chat's block
 * override is removed and a failure snackbar is shown.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.elsalor.messenger.app.R
import app.elsalor.messenger.core.common.repository.UserRepository

private suspend fun unblockUser(
    userRepository: UserRepository,
    userId: String,
    onRefreshBootstrap: () -> Unit,
    chatId: String,
    snackbarHostState: SnackbarHostState,
    context: Context,
    blockOverrides: MutableState<Map<String, Boolean>>,
) {
    try {
        userRepository.unblockUser(userId)
        // Skipped when unblockUser throws.
        onRefreshBootstrap()
    } catch (_: Exception) {
        // Removing the chat's key from the override map leaves the map unchanged if the key is
        // absent.
        blockOverrides.value = blockOverrides.value - chatId
        // Suspends until the snackbar is dismissed.
        snackbarHostState.showSnackbar(context.getString(R.string.shell_unblock_user_failed))
    }
}
