/*
 * Declares remote calls for the account's privacy policy, blocked people and contacts, all
 * suspending.
 */
package app.elsalor.messenger.data.auth.account

import app.elsalor.messenger.core.common.model.AccountPerson
import app.elsalor.messenger.core.common.model.AccountPolicy
import app.elsalor.messenger.core.common.model.AccountPolicyChange

interface AccountRemoteDataSource {
    suspend fun getPolicy(): AccountPolicy
    /**
     * Sends a change and gets back a full AccountPolicy value.
     */
    suspend fun updatePolicy(change: AccountPolicyChange): AccountPolicy
    suspend fun getBlocked(): List<AccountPerson>
    suspend fun unblock(id: String)
    suspend fun getContacts(): List<AccountPerson>
    suspend fun searchPeople(query: String): List<AccountPerson>
    suspend fun addContact(id: String)
    suspend fun removeContact(id: String)
}
