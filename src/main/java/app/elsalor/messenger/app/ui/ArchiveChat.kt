/*
 * Archives or unarchives a chat through the repository, then confirms the result to the caller,
 * cancels that chat's notifications when archiving, and requests a bootstrap refresh. Any failure
 * other than cancellation becomes a snackbar. The chat id is removed from the shared
 * archiveOperations list in every outcome.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.elsalor.messenger.app.R
import app.elsalor.messenger.data.auth.account.AccountManagementRepository
import app.elsalor.messenger.feature.push.MessageNotifications
import java.util.concurrent.CancellationException

internal suspend fun archiveChatAndRefresh(
    repository: AccountManagementRepository,
    chatId: String,
    archived: Boolean,
    onConfirmArchive: (String, Boolean) -> Unit,
    applicationContext: Context?,
    onRefreshBootstrap: () -> Unit,
    snackbarHostState: SnackbarHostState,
    context: Context,
    archiveOperations: SnapshotStateList<String>,
) {
    try {
        repository.archive(chatId, archived)
        // Runs only after the repository call returns, so a failed archive never confirms or
        // refreshes.
        onConfirmArchive(chatId, archived)
        if (archived) MessageNotifications.cancel(applicationContext!!, chatId)
        onRefreshBootstrap()
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing a failure snackbar.
        throw error
    } catch (_: Exception) {
        snackbarHostState.showSnackbar(context.getString(R.string.shell_archive_failed))
    } finally {
        archiveOperations.remove(chatId)
    }
}
