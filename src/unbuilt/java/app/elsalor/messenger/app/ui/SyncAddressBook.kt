/*
 * Private suspend function that forwards to the repository's sync and does nothing else.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.account.AddressBookRepository

private suspend fun syncAddressBook(repository: AddressBookRepository) {
    repository.sync()
}
