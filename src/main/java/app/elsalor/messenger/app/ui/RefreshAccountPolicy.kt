/*
 * Asks the account repository to refresh its policy, suspending until that call returns.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.account.AccountRepository

internal suspend fun refreshAccountPolicy(accountRepository: AccountRepository) {
    accountRepository.refreshPolicy()
}
