/*
 * Passes an operation id to the address book repository to cancel that operation.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.account.AddressBookRepository

class AddressBookCanceller(
    private val repository: AddressBookRepository
) {
    suspend operator fun invoke(operationId: String) {
        repository.cancel(operationId)
    }
}
