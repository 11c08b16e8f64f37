/*
 * Forwards to AccountRepository.refreshPolicy, suspending the caller until that call completes.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.account.AccountRepository

suspend fun refreshPolicy(accountRepository: AccountRepository) {
  accountRepository.refreshPolicy()
}
