/*
 * Adds the contact whose id is fixed at construction, then syncs the address book.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.account.AccountRepository
import app.elsalor.messenger.data.auth.account.AddressBookRepository

class AddContactAndSync(
    private val accountRepository: AccountRepository,
    private val id: String,
    private val addressBook: AddressBookRepository
) {
    suspend operator fun invoke() {
        // If this throws, sync never runs.
        accountRepository.addContact(id)
        addressBook.sync()
    }
}
