/*
 * Renders one icon button in a row that sends a restore operation for the given address entry
 * through onOperation. The call runs inside runAddressTask, which gets the caller's coroutine
 * scope and the busy and error flags.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import app.elsalor.messenger.core.common.model.AddressBookState
import app.elsalor.messenger.core.common.model.AddressEntry
import app.elsalor.messenger.core.common.model.AddressOperation

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun RowScope.AddressEntryRowContent(
    state: AddressBookState,
    entry: AddressEntry,
    onOperation: suspend (AddressOperation) -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<Boolean>
) {
    // The button is disabled while state.syncing is true, so no restore can start during a sync.
    IconButton(onClick = {
        runAddressTask(scope, busy, error) {
            // The entry's current version is sent as baseVersion, so an entry at version 3 yields
            // baseVersion = 3.
            onOperation(
                AddressOperation(
                    type = "restore",
                    entryId = entry.id,
                    baseVersion = entry.version
                )
            )
        }
    }, enabled = !state.syncing) { AddressBookScreenSingletons.restoreIcon() }
}
