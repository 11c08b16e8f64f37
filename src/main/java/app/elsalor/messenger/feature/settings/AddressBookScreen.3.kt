package app.elsalor.messenger.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Dismiss handler of the contact source menu.
internal fun closeSourceMenu(menuExpanded: MutableState<Boolean>) {
    menuExpanded.value = false
}

// Entries of the contact source menu: each one closes the menu and switches the listed source,
// the last one starts an invite instead.
@Composable
internal fun ColumnScope.SourceMenuItems(
    selectedSource: MutableState<String>,
    onInvite: () -> Unit,
    menuExpanded: MutableState<Boolean>,
    importReport: MutableState<ContactImportReport?>
) {
    DropdownMenuItem(
        text = { Text("Γνώριμοι από βιβλίο επαφών") },
        onClick = {
            menuExpanded.value = false
            selectedSource.value = "phone"
        },
        leadingIcon = { Icon(Icons.Filled.Phone, contentDescription = null) }
    )
    // Only this entry clears importReport; choosing phone or deleted keeps any existing report.
    DropdownMenuItem(
        text = { Text("Επαληθευμένοι Γνώριμοι από αρχείο") },
        onClick = {
            menuExpanded.value = false
            selectedSource.value = "file"
            // A new file import starts without the report of a previous one
            importReport.value = null
        },
        leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) }
    )
    DropdownMenuItem(
        text = { Text("Διεγραμμένοι Γνώριμοι") },
        onClick = {
            menuExpanded.value = false
            selectedSource.value = "deleted"
        },
        leadingIcon = { Icon(Icons.Filled.Delete, contentDescription = null) }
    )
    // The invite leaves selectedSource unchanged, so the list shown behind the menu stays on the
    // current source.
    DropdownMenuItem(
        text = { Text("Πρόσκληση") },
        onClick = {
            menuExpanded.value = false
            onInvite()
        },
        leadingIcon = { Icon(Icons.Filled.Share, contentDescription = null) }
    )
}

// Closes the second menu before running the chosen action.
internal fun closeSecondMenuAndRun(action: () -> Unit, secondMenuExpanded: MutableState<Boolean>) {
    // Closing first means the menu is already hidden when the action runs, and it stays closed
    // even if the action throws.
    secondMenuExpanded.value = false
    action()
}

internal fun nextPage(currentPage: MutableIntState) {
    // Adds one with no upper bound, so the page count is not checked against any total here.
    currentPage.intValue = currentPage.intValue + 1
}
