/*
 * Suspends until refreshBlocked on the given AccountRepository completes.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.account.AccountRepository

suspend fun refreshBlockedAction(repository: AccountRepository) {
    repository.refreshBlocked()
}
