/*
 * Holds address-book state: a snapshot, queued pending operations, sync, load, consent and
 * permission flags, a region and an import error count; every field has a default, so
 * AddressBookState() builds an empty, unloaded state.
 */
package app.elsalor.messenger.core.common.model

data class AddressBookState(
    val snapshot: AddressSnapshot = AddressSnapshot(),
    val pending: List<PendingAddressOperation> = emptyList(),
    val syncing: Boolean = false,
    val error: Boolean = false,
    val loaded: Boolean = false,
    val autoImport: Boolean = false,
    val consent: Boolean = false,
    val region: String = "",
    val importErrors: Int = 0,
    val permissionDenied: Boolean = false
)
