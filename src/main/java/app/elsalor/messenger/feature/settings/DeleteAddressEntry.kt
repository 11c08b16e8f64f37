/*
 * Sends a delete operation for an entry, using the entry's version as the base version, and then
 * clears the pending-delete state.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.AddressEntry
import app.elsalor.messenger.core.common.model.AddressOperation

internal suspend fun deleteAddressEntry(onOperation: suspend (AddressOperation) -> Unit, entry: AddressEntry, deleteEntry: MutableState<AddressEntry?>) {
    onOperation(AddressOperation(type = "delete", entryId = entry.id, baseVersion = entry.version))
    // Cleared only after onOperation returns; if it throws, the entry stays selected.
    deleteEntry.value = null
}
