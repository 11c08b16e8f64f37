/*
 * Asks the address book repository to retry the operation with the given id.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.account.AddressBookRepository

class AddressBookRetrier(
    private val repository: AddressBookRepository
) {
    suspend operator fun invoke(operationId: String) {
        repository.retry(operationId)
    }
}
