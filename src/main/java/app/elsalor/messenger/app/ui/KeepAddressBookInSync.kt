/*
 * Syncs the address book once at once, then every 30 seconds until the calling coroutine is
 * cancelled or a sync throws.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.account.AddressBookRepository
import kotlinx.coroutines.delay

internal suspend fun keepAddressBookInSync(addressBookRepository: AddressBookRepository) {
    addressBookRepository.sync()
    while (true) {
        delay(30_000)
        addressBookRepository.sync()
    }
}
