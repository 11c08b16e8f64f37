/*
 * Asks the account management repository to refresh its sessions, suspending until done.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.account.AccountManagementRepository

internal suspend fun refreshAccountSessions(repository: AccountManagementRepository) {
    repository.refreshSessions()
}
