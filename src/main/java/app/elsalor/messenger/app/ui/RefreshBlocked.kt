/*
 * Suspends while the given AccountRepository runs its refreshBlocked call, adding nothing else.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.account.AccountRepository

suspend fun refreshBlocked(accountRepository: AccountRepository) {
  accountRepository.refreshBlocked()
}
