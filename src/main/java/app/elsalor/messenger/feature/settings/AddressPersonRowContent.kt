/*
 * Shows an add-person button for an account person, marked as added when a live address entry
 * already links to them.
 */
package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.elsalor.messenger.core.common.model.AccountPerson
import app.elsalor.messenger.core.common.model.AddressBookState

@Composable
internal fun RowScope.AddressPersonRowContent(
    state: AddressBookState,
    addPerson: (String) -> Unit,
    person: AccountPerson
) {
    val entriesSnapshot = state.snapshot.entries
    // A deleted entry with the same linkedUserId does not count, and an empty entry list means the
    // person is not added.
    val added = entriesSnapshot.any { !it.deleted && it.linkedUserId == person.id }
    // Disabled once added or while syncing, so a tap can only request an unadded person.
    IconButton(onClick = { addPerson(person.id) }, enabled = !added && !state.syncing) {
        // The icon and its description switch together: a check with the added label, or the add
        // icon with the add label.
        Icon(
            if (added) Icons.Default.Check else Icons.Default.PersonAdd,
            stringResource(if (added) R.string.account_added else R.string.account_add)
        )
    }
}
