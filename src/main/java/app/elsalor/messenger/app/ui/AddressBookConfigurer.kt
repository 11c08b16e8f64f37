/*
 * Applies address book settings, then starts a sync in the account scope without waiting for it.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.data.auth.account.AddressBookRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AddressBookConfigurer(
    private val addressBook: AddressBookRepository,
    private val accountScope: CoroutineScope
) {
    suspend operator fun invoke(enabled: Boolean, interactiveIntegrity: Boolean, oemCloudPassword: String) {
        addressBook.configure(
            enabled,
            interactiveIntegrity,
            oemCloudPassword
        )
        // The sync is launched, not awaited, so invoke returns before it finishes, and the sync
        // lives only as long as accountScope.
        accountScope.launch { syncAddressBook(addressBook) }
    }
}
