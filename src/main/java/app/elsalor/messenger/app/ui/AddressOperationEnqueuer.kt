/*
 * Hands an address operation to the address book repository's queue, passing the operation through
 * unchanged.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.AddressOperation
import app.elsalor.messenger.data.auth.account.AddressBookRepository

class AddressOperationEnqueuer(
    private val repository: AddressBookRepository
) {
    suspend operator fun invoke(operation: AddressOperation) {
        repository.enqueue(operation)
    }
}
