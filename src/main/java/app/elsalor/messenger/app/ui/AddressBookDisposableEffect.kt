/*
 * Closes the address book repository when the Compose effect that returns this result leaves
 * composition.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.DisposableEffectResult
import app.elsalor.messenger.data.auth.account.AddressBookRepository

internal class AddressBookDisposableEffect(
    private val addressBookRepository: AddressBookRepository,
) : DisposableEffectResult {
    override fun dispose() {
        addressBookRepository.close()
    }
}
