/*
 * Asks the user repository to block a user and, once that succeeds, triggers a bootstrap refresh.
 * If it throws, this chat's entry is removed from the shared blocked-by-me override map and a
 * failure snackbar is shown.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.elsalor.messenger.app.R
import app.elsalor.messenger.core.common.repository.UserRepository

internal suspend fun blockUserAction(
    repository: UserRepository,
    userId: String,
    onRefreshBootstrap: () -> Unit,
    chatId: String,
    snackbarHostState: SnackbarHostState,
    context: Context,
    blockedByMeOverrides: MutableState<Map<String, Boolean>>
) {
    try {
        repository.blockUser(userId)
        // This refresh is reached only if blockUser returns normally, so a failed block never
        // triggers it.
        onRefreshBootstrap()
    } catch (_: Exception) {
        // Drop the local blocked-state override for this chat
        blockedByMeOverrides.value = blockedByMeOverrides.value - chatId
        snackbarHostState.showSnackbar(
            context.getString(R.string.shell_block_user_failed)
        )
    }
}
