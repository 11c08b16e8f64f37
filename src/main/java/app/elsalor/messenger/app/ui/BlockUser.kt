/*
 * Blocks a user through the repository, then asks for a bootstrap refresh; any exception from
 * either step is caught and reported instead of propagating.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.elsalor.messenger.app.R
import app.elsalor.messenger.core.common.repository.UserRepository

private suspend fun blockUser(
    userRepository: UserRepository,
    userId: String,
    onRefreshBootstrap: () -> Unit,
    chatId: String,
    snackbarHostState: SnackbarHostState,
    context: Context,
    blockOverrides: MutableState<Map<String, Boolean>>,
) {
    try {
        userRepository.blockUser(userId)
        // Runs only if blockUser returned without throwing, so a failed block never triggers a
        // refresh.
        onRefreshBootstrap()
    } catch (_: Exception) {
        // Drop the override for this chat, then report the failure.
        blockOverrides.value = blockOverrides.value - chatId
        // showSnackbar suspends until the snackbar is dismissed, so this function returns only
        // after the failure message is gone.
        snackbarHostState.showSnackbar(context.getString(R.string.shell_block_user_failed))
    }
}
