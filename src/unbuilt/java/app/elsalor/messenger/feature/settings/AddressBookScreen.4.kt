/*
 * Builds the rows of a lazy list for an address book screen, picking sections from the string in
 * selectedTab: "list", "phone" or "file", "review" and "deleted". The caller owns all the
 * MutableState holders, and the helpers here read them and some also write them. The suspend
 * callbacks are handed to the row helpers along with the CoroutineScope. searchField writes the
 * query and clears the message.
 */
package app.elsalor.messenger.feature.settings

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.AccountPerson
import app.elsalor.messenger.core.common.model.AddressBookState
import app.elsalor.messenger.core.common.model.AddressEntry
import app.elsalor.messenger.core.common.model.ContactImportReport
import app.elsalor.messenger.core.common.model.PendingAddressOperation
import app.elsalor.messenger.core.designsystem.component.ElsalorTextFieldStyle
import app.elsalor.messenger.core.designsystem.component.ElsalorTextField
import kotlinx.coroutines.CoroutineScope

// Lazy list content of the address book people screen; the selected tab decides which sections are shown.
fun LazyListScope.addressBookContent(
    state: AddressBookState,
    editEntry: AddressEntry?,
    selectedTab: MutableState<String>,
    searchQuery: MutableState<String>,
    message: MutableState<String?>,
    filterMode: MutableState<Int>,
    scope: CoroutineScope,
    onApprovePending: suspend (PendingAddressOperation) -> Unit,
    onRejectPending: suspend (PendingAddressOperation) -> Unit,
    accountId: String,
    busy: MutableState<Boolean>,
    matched: MutableState<List<AccountPerson>>,
    showInvite: MutableState<Boolean>,
    removeConfirm: MutableState<Boolean>,
    onEntryAction: suspend (AddressEntry) -> Unit,
    entryMenu: MutableState<String?>,
    context: Context,
    editingEntry: MutableState<AddressEntry?>,
    removeTarget: MutableState<AddressEntry?>,
    shareTarget: MutableState<AddressEntry?>,
    onSendMessage: (AccountPerson) -> Unit,
    phoneOptionsVisible: MutableState<Boolean>,
    showAdvanced: MutableState<Boolean>,
    onSyncPhone: suspend (Boolean, Boolean, Boolean) -> Unit,
    contactsGranted: Boolean,
    permissionRequester: ManagedActivityResultLauncher<String, Boolean>,
    permissionPrompted: MutableState<Boolean>,
    pullSaved: Boolean,
    onPullSavedChange: (Boolean) -> Unit,
    report: MutableState<ContactImportReport?>,
    onRestoreEntry: suspend (AddressEntry) -> Unit
) {
    // Any tab value other than the five strings tested here adds no items.
    if (selectedTab.value == "list") {
    item { searchField(searchQuery, message) }
    item { filterChips(filterMode) }
    if (state.pending.isNotEmpty()) item { pendingHeader(state) }
    // Row keys come from pendingKey, entryKey, personKey and deletedKey, and must be unique within
    // the list, because LazyColumn rejects duplicate keys.
    items(state.pending, key = { pendingKey(it) }) { pendingRow(it, scope, onApprovePending, state, onRejectPending, accountId, busy, message) }
    // Deleted entries are dropped first. A blank query keeps every entry. Otherwise an entry stays
    // if its name, its username (empty when there is no person), or any of its phones or e-mails
    // contains the query, ignoring case. For example, "ann" matches "Joanne". Then filterMode 1
    // keeps entries with a person, 2 keeps those with candidates, 3 keeps those with no
    // linkedUserId and no candidates, and any other value keeps all.
    val visible = state.snapshot.entries.filterNot { it.deleted }
        .filter { searchQuery.value.isBlank() || listOf(it.card.name, it.person?.username.orEmpty(), *it.card.phones.toTypedArray(), *it.card.emails.toTypedArray()).any { v -> v.contains(searchQuery.value, true) } }
        .filter { when (filterMode.value) { 1 -> it.person != null; 2 -> it.candidates.isNotEmpty(); 3 -> it.linkedUserId == null && it.candidates.isEmpty(); else -> true } }
    // The empty state waits until state.loaded is true. It also stays hidden while matched people
    // are listed or the invite or remove-confirm flags are set.
    if (visible.isEmpty() && state.loaded && matched.value.isEmpty() && !showInvite.value && !removeConfirm.value) item {
    emptyState(searchQuery, filterMode)
}
    items(visible, key = { entryKey(it) }) { entryRow(it, scope, onEntryAction, entryMenu, selectedTab, busy, message, context, editingEntry, removeTarget, shareTarget) }
    // This header appears only when there are matched people, so the section after the entries has
    // a title.
    if (matched.value.isNotEmpty()) item {
    Text(
        stringResource(R.string.account_in_list),
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}
items(matched.value, key = { personKey(it) }) { person ->
        AddressPersonRow(person, state, onSendMessage)
}
} else if (selectedTab.value == "phone" || selectedTab.value == "file") {
// Phone and file share the header, consent and permission notices, and import results. The intro
// and the options appear only on phone.
item { phoneHeader(phoneOptionsVisible, showAdvanced) }
if (selectedTab.value == "phone") {
    item { phoneIntro(state, scope, onSyncPhone, phoneOptionsVisible, contactsGranted, permissionRequester, busy, message) }
}
if (!state.consent) item { consentNotice() }
// The notice shows if this screen has prompted for permission or the state reports a denial.
if (permissionPrompted.value || state.permissionDenied) {
    item { permissionNotice() }
}
if (selectedTab.value == "phone") {
    item { phoneOptions(pullSaved, onPullSavedChange, state, busy) }
}
// Counts the imported cards that share a phone, e-mail or username with an existing entry.
report.value?.let { data -> val repeated = data.cards.count { card -> state.snapshot.entries.any { entry -> !entry.deleted && (card.phones.any { it in entry.card.phones } || card.emails.any { it in entry.card.emails } || card.usernames.any { it in entry.card.usernames }) } }; item { importSummary(data, repeated) } }
// The error banner is shown only while there is no import report, so it never appears together
// with the summary.
if (state.importErrors > 0 && report.value == null) item { importErrorBanner(state) }
} else if (selectedTab.value == "review") {
        val entry = editEntry
        // With no entry being edited, the review tab is empty. Only the first candidate is shown,
        // and the notice appears when there are none.
        if (entry != null) {
            item { reviewCard(entry) }
            item { reviewDivider() }
            val candidate = entry.candidates.firstOrNull()
            if (candidate == null) item { noCandidateNotice() } else item { candidateCard(candidate) }
        }
    } else if (selectedTab.value == "deleted") {
    // This tab lists only deleted entries, the opposite of the list tab. The notice waits for
    // loading so it does not flash before the data arrives.
    val deleted = state.snapshot.entries.filter { it.deleted }
    if (state.loaded && deleted.isEmpty()) item { deletedNotice() }
    items(deleted, key = { deletedKey(it) }) { deletedRow(it, scope, onRestoreEntry, state, busy, message) }
}
}
@Composable
private fun searchField(searchQuery: MutableState<String>, message: MutableState<String?>) {
    // Remembering the lambda keyed on searchQuery keeps the same instance across recompositions.
    // Each keystroke also clears any message.
    val onQueryChange: (String) -> Unit = remember(searchQuery) {
        { value ->
            searchQuery.value = value
            message.value = null
        }
    }
    ElsalorTextField(
        value = searchQuery.value,
        onValueChange = onQueryChange,
        label = stringResource(R.string.account_search),
        style = ElsalorTextFieldStyle.Search,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
    )
}
