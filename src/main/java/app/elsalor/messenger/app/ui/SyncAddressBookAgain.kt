/*
 * Private suspend helper that runs the repository's sync once per call.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.account.AddressBookRepository

private suspend fun syncAddressBookAgain(repository: AddressBookRepository) {
    repository.sync()
}
