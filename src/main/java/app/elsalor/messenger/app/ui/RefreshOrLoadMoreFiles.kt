/*
 * Picks the file-list action from the current state: an empty list triggers refreshFiles, and a
 * non-empty one calls loadMoreFiles.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.State
import app.elsalor.messenger.core.common.model.AccountFilesState
import app.elsalor.messenger.data.auth.account.AccountManagementRepository

internal suspend fun refreshOrLoadMoreFiles(
    repository: AccountManagementRepository,
    managedFiles: State<AccountFilesState>
) {
    // The State is read once per call, so items that arrive later do not change this choice.
    if (managedFiles.value.items.isEmpty()) {
        repository.refreshFiles()
    } else {
        repository.loadMoreFiles()
    }
}
