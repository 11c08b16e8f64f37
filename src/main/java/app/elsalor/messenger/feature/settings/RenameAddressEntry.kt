/*
 * Sends a rename operation with the trimmed new name and the entry's version as the base version,
 * and then clears the pending-rename state.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.AddressEntry
import app.elsalor.messenger.core.common.model.AddressOperation

internal suspend fun renameAddressEntry(
    onOperation: suspend (AddressOperation) -> Unit,
    entry: AddressEntry,
    newName: MutableState<String>,
    renameEntry: MutableState<AddressEntry?>
) {
    onOperation(
        AddressOperation(
            type = "rename",
            entryId = entry.id,
            baseVersion = entry.version,
            name = newName.value.trim()
        )
    )
    // Cleared only after onOperation returns, so a failed call leaves the entry selected.
    renameEntry.value = null
}
