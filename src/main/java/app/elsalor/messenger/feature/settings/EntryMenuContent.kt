/*
 * Composes an entry's dropdown menu as two items, edit and remove, each wired to a handler object
 * that hides the menu and writes the entry into state owned by the caller.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import app.elsalor.messenger.core.common.model.AddressEntry

// items of the entry's dropdown menu: rename and delete
@Composable
internal fun ColumnScope.EntryMenuContent(
  entry: AddressEntry,
  actions: MutableState<Boolean>,
  renameEntry: MutableState<AddressEntry?>,
  newName: MutableState<String>,
  deleteEntry: MutableState<AddressEntry?>
) {
  // remember keyed only on entry keeps one handler per entry across recompositions, so the state
  // holders captured at creation stay in use until the entry changes.
  DropdownMenuItem(
    text = { Text(stringResource(R.string.kr_edit)) },
    onClick = remember(entry) { RenameEntryAction(entry, actions, renameEntry, newName) },
  )
  // The delete handler is kept per entry the same way.
  DropdownMenuItem(
    text = { Text(stringResource(R.string.kr_remove)) },
    onClick = remember(entry) { DeleteEntryAction(entry, actions, deleteEntry) },
  )
}
