/*
 * Suspends until refreshPolicy on the given AccountRepository completes.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.account.AccountRepository

suspend fun refreshPolicyAction(repository: AccountRepository) {
    repository.refreshPolicy()
}
