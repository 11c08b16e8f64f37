/*
 * Draws the trailing actions of an address-book row: a review button when the entry has
 * candidates, an invite button when it has neither candidates nor a linked user, and an overflow
 * menu. The dropdown's open state lives in the shared actions holder, so the menu button opens it
 * and dismissal closes it. Click handlers are remembered objects, so recomposition reuses them
 * until their keys change. The menu button is disabled while busy is true.
 */
package app.elsalor.messenger.feature.settings

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.elsalor.messenger.core.common.model.AddressEntry
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun RowScope.AddressPersonRowActions(
    entry: AddressEntry,
    selectedId: MutableState<String?>,
    view: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    busy: MutableState<Boolean>,
    error: MutableState<Boolean>,
    actions: MutableState<Boolean>,
    renameEntry: MutableState<AddressEntry?>,
    newName: MutableState<String>,
    deleteEntry: MutableState<AddressEntry?>,
) {
    // Pending candidates can be linked; an unlinked entry without candidates can be turned into a contact.
    if (entry.candidates.isNotEmpty()) {
        // Keyed on entry, so a row showing a different entry gets a handler bound to that entry.
        IconButton(onClick = remember(selectedId, entry, view) { SelectEntryForReview(entry, selectedId, view) }) { AddressBookScreenSingletons.checkIcon() }
    } else if (entry.linkedUserId == null) {
        // The handler is keyed only on scope and context, and receives busy and error as state
        // holders rather than as values.
        IconButton(onClick = remember(scope, context) { InviteShareAction(context, scope, busy, error) }) { AddressBookScreenSingletons.inviteIcon() }
    }
    // The Box anchors the dropdown to the menu button.
    Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        // Remembered without keys, so the handler keeps the first actions holder it was given.
        IconButton(onClick = remember { ShowActions(actions) }, enabled = !busy.value) { AddressBookScreenSingletons.menuIconWithLabel() }
        DropdownMenu(
            expanded = actions.value,
            onDismissRequest = remember { HideActions(actions) },
        ) {
            EntryMenuContent(entry, actions, renameEntry, newName, deleteEntry)
        }
    }
}
