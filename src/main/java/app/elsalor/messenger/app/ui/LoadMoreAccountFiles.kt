/*
 * Private suspend helper that only forwards to the repository's loadMoreFiles.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.account.AccountManagementRepository

private suspend fun loadMoreAccountFiles(repository: AccountManagementRepository) {
    repository.loadMoreFiles()
}
