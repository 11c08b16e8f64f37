/*
 * Suspends while AccountRepository.refreshContacts runs; its exceptions reach the caller
 * unchanged.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.account.AccountRepository

suspend fun refreshContacts(accountRepository: AccountRepository) {
  accountRepository.refreshContacts()
}
