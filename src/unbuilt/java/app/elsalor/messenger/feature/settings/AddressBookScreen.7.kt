package app.elsalor.messenger.feature.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.AddressBookState
import app.elsalor.messenger.core.common.model.AddressEntry
import app.elsalor.messenger.core.common.model.ContactCandidate
import app.elsalor.messenger.core.common.model.ContactImportReport
import kotlinx.coroutines.CoroutineScope

// List-item composables for imported contacts and candidates, and the click handlers and
// remembered actions that run the import and the entry edits or deletes.
// Helpers declared elsewhere in this file:
// private fun readImportReport(state: MutableState<ContactImportReport?>): ContactImportReport?
// fun readQuery(state: MutableState<String>): String
// fun runTask(scope: CoroutineScope, state: MutableState<Boolean>, state1: MutableState<Boolean>, block: suspend () -> Unit)
// fun setDeleteEntry(state: MutableState<AddressEntry?>, entry: AddressEntry?)
// fun setEditEntry(state: MutableState<AddressEntry?>, entry: AddressEntry?)
@Composable
private fun LazyItemScope.ImportErrorsItem(state: AddressBookState) {
    Text(
        text = stringResource(R.string.contacts_invalid_count, state.importErrors),
        modifier = Modifier.padding(horizontal = 24.dp),
    )
}

@Composable
private fun LazyItemScope.ContactEntryItem(entry: AddressEntry) {
    SettingsTileCard {
        SettingsTileRow(
            title = entry.card.name,
            subtitle = (entry.card.phones + entry.card.emails + entry.card.usernames).joinToString("\n"),
        )
    }
}

@Composable
private fun LazyItemScope.CandidateItem(candidate: ContactCandidate) {
    SettingsTileCard {
        SettingsTileRow(
            title = candidate.person.name,
            subtitle = "@${candidate.person.username}",
        )
        Text(
            stringResource(
                when (candidate.reason) {
                    "phone" -> R.string.contacts_match_phone
                    "email" -> R.string.contacts_match_email
                    else -> R.string.contacts_match_username
                },
            ),
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Used as the lazy-list item key, so entry ids must be unique within the list; Compose rejects
 * duplicate keys.
 */
private fun entryKey(entry: AddressEntry): Any = entry.id

private fun onImportContactsClick(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    data: AddressBookData,
    importReport: MutableState<ContactImportReport?>,
    summary: MutableState<Boolean>,
    isBusy: MutableState<Boolean>,
) {
    // Without the contacts permission this click only requests it and starts no import.
    if (
        context.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
        PackageManager.PERMISSION_GRANTED
    ) {
        runTask(scope, isBusy, summary) {
            importContacts(data, importReport)
        }
    } else {
        permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
    }
}

private fun onImportOrReportClick(
    importReport: MutableState<ContactImportReport?>,
    data: AddressBookData,
    state: AddressBookState,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    importTarget: MutableState<*>,
    scope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    summary: MutableState<Boolean>,
    sendReport: suspend (ContactImportReport) -> Unit,
    reportOpen: MutableState<Boolean>,
) {
    val report = readImportReport(importReport)
    // With no report stored, the click runs the import; once a report exists, it shows that report
    // instead.
    if (report == null) {
        runTask(scope, isBusy, summary) {
            checkAndImport(data, state, permissionLauncher, importTarget)
        }
    } else {
        runTask(scope, isBusy, summary) {
            showImportReport(sendReport, report, importReport, reportOpen)
        }
    }
}

private fun onAcceptCandidate(
    data: AddressBookData,
    entry: AddressEntry,
    candidate: ContactCandidate,
    scope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    summary: MutableState<Boolean>,
) {
    runTask(scope, isBusy, summary) {
        data.acceptCandidate(entry, candidate)
    }
}

private fun onRejectCandidate(
    data: AddressBookData,
    entry: AddressEntry,
    candidate: ContactCandidate,
    scope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    summary: MutableState<Boolean>,
) {
    runTask(scope, isBusy, summary) {
        data.rejectCandidate(entry, candidate)
    }
}

private fun clearDeleteEntry(scanning: MutableState<AddressEntry?>) {
    setDeleteEntry(scanning, null)
}

@Composable
private fun EntryActionButton(
    scope: CoroutineScope,
    data: AddressBookData,
    entry: AddressEntry,
    scanning: MutableState<AddressEntry?>,
    isBusy: MutableState<Boolean>,
    summary: MutableState<Boolean>,
) {
    // The lambda is rebuilt only when scope, data or entry change; isBusy, summary and scanning
    // are captured from the composition that last built it.
    val onClick = remember(scope, data, entry) {
        {
            runTask(scope, isBusy, summary) {
                deleteEntry(data, entry, scanning)
            }
            Unit
        }
    }
    TextButton(onClick) { Text(stringResource(android.R.string.ok)) }
}

@Composable
private fun CancelEntryButton(scanning: MutableState<AddressEntry?>) {
    // Remembered with no keys, so this always clears the scanning holder passed on first
    // composition.
    val onClick = remember { { setDeleteEntry(scanning, null) } }
    TextButton(onClick) { Text(stringResource(android.R.string.cancel)) }
}

@Composable
private fun AddressEntryName(entry: AddressEntry) {
    Text(entry.card.name)
}

private fun clearEditEntry(scanning: MutableState<AddressEntry?>) {
    setEditEntry(scanning, null)
}

@Composable
private fun EntryEditButton(
    scope: CoroutineScope,
    data: AddressBookData,
    entry: AddressEntry,
    scanning: MutableState<String>,
    editing: MutableState<AddressEntry?>,
    isBusy: MutableState<Boolean>,
    summary: MutableState<Boolean>,
) {
    // Keyed like the delete action: scanning, editing, isBusy and summary are captured from the
    // composition that last rebuilt the lambda.
    val onClick = remember(scope, data, entry) {
        {
            runTask(scope, isBusy, summary) {
                editEntry(data, entry, scanning, editing)
            }
            Unit
        }
    }
    // A blank query keeps the button disabled, so the edit runs only with non-blank text.
    TextButton(onClick, enabled = readQuery(scanning).isNotBlank()) { Text(stringResource(android.R.string.ok)) }
}
