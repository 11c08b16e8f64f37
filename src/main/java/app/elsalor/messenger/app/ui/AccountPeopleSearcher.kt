/*
 * Forwards a people-search query to the account repository and returns its matching persons
 * unchanged.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.AccountPerson
import app.elsalor.messenger.data.auth.account.AccountRepository

class AccountPeopleSearcher(
    private val repository: AccountRepository
) {
    suspend operator fun invoke(query: String): List<AccountPerson> = repository.searchPeople(query)
}
