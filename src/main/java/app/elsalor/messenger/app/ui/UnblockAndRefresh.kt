/*
 * Unblocks the id, then calls onRefreshBootstrap; if unblock throws, the callback is skipped.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.account.AccountRepository

suspend fun unblockAndRefresh(repository: AccountRepository, id: String, onRefreshBootstrap: () -> Unit) {
    repository.unblock(id)
    onRefreshBootstrap()
}
