/*
 * Renders the address-book people screen as one composable that switches pages by a saved string:
 * the main list, deleted entries, phone import, file import and candidate review. Read-only data
 * arrives as AddressBookState, and changes go out through suspend callbacks run in the screen's
 * coroutine scope through perform or runAddressTask. Both of these raise a shared busy flag and
 * set a shared failure flag, which drive the progress bar and the error row. Screen-owned
 * MutableState objects are handed to item builders and click handlers, which write to them in
 * place. A file import takes two taps: the first stores settings and opens the document picker,
 * whose result fills the import report, and the second sends the parsed cards.
 */
package app.elsalor.messenger.feature.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.elsalor.messenger.core.common.model.AccountPerson
import app.elsalor.messenger.core.common.model.AddressBookState
import app.elsalor.messenger.core.common.model.AddressEntry
import app.elsalor.messenger.core.common.model.AddressOperation
import app.elsalor.messenger.core.common.model.ContactCandidate
import app.elsalor.messenger.core.common.model.ContactImportReport
import app.elsalor.messenger.core.common.model.PendingAddressOperation
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatar
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatarSize
import app.elsalor.messenger.core.designsystem.component.ElsalorButton
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonSize
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonVariant
import app.elsalor.messenger.core.designsystem.component.ElsalorFilterPill
import app.elsalor.messenger.core.designsystem.component.ElsalorOutlinedTextField
import app.elsalor.messenger.core.designsystem.component.ElsalorTopBar
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch


/**
 * Hosts the whole screen. initialPage picks the first page ("list", "deleted", "phone", "file" or
 * "review"); after that the menu and back navigation choose it. initialEntryId picks the entry the
 * review page shows. Suspend callbacks run inside the screen's scope, while onSync and onDiscovery
 * are called directly from click handlers.
 */
@Composable
fun AddressBookPeopleScreen(
    state: AddressBookState,
    discovery: Boolean,
    onDiscovery: (Boolean) -> Unit,
    onSync: () -> Unit,
    configure: suspend (Boolean, Boolean, String) -> Unit,
    parseFile: suspend (Uri, String) -> ContactImportReport,
    importCards: suspend (ContactImportReport) -> Unit,
    onOperation: suspend (AddressOperation) -> Unit,
    onCancel: suspend (String) -> Unit,
    onRetry: suspend (String) -> Unit,
    search: suspend (String) -> List<AccountPerson>,
    addPerson: (String) -> Unit,
    openChat: suspend (AccountPerson) -> Unit,
    modifier: Modifier = Modifier,
    initialPage: String = "list",
    initialEntryId: String? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Page, region, selected id, query and filter use rememberSaveable and survive recreation; the
    // flags, dialogs and search results below use remember and go back to their defaults when the
    // screen is recreated.
    val viewState = rememberSaveable { mutableStateOf(initialPage) }
    var view by viewState
    // Starts from state.region and is overwritten by the effect on state.region whenever that
    // value is non-blank; the country picker writes to this same state object.
    val regionState = rememberSaveable { mutableStateOf(state.region) }
    var region by regionState
    val selectedIdState = rememberSaveable { mutableStateOf(initialEntryId) }
    val selectedId by selectedIdState
    val queryState = rememberSaveable { mutableStateOf("") }
    var query by queryState
    // Index of the selected filter pill, from 0 to 3, as read by visibleAddressEntries.
    val filterMode = rememberSaveable { mutableStateOf(0) }
    var menuOpen by remember { mutableStateOf(false) }
    val regionMenuOpen = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // busy and requestFailed are passed as state objects to helpers and item builders, so their
    // writes land here and show in the progress bar and error row.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val requestFailedState = remember { mutableStateOf(false) }
    var requestFailed by requestFailedState
    var permissionDenied by remember { mutableStateOf(false) }
    val importReportState = remember { mutableStateOf<ContactImportReport?>(null) }
    var importReport by importReportState
    var searchError by remember { mutableStateOf(false) }
    var searching by remember { mutableStateOf(false) }
    // Incrementing this restarts the search effect with an unchanged query, which is how the retry
    // button repeats a failed search.
    var retryCount by remember { mutableIntStateOf(0) }
    var searchResults by remember { mutableStateOf(emptyList<AccountPerson>()) }
    // When non-null, deleteTarget and editTarget open the delete and rename dialogs at the end of
    // the screen.
    val deleteTarget = remember { mutableStateOf<AddressEntry?>(null) }
    val editTarget = remember { mutableStateOf<AddressEntry?>(null) }
    val editText = remember { mutableStateOf("") }
    val discoveryRunning = remember { mutableStateOf(false) }
    // Kept across recompositions unless one of the three keys changes. It holds regionState rather
    // than its value, so its actions read the region that is current at call time.
    val data = remember(configure, importCards, onOperation) { AddressBookData(configure, onOperation, regionState) }
    // Only a two-letter code from Locale.getISOCountries counts as valid. "DE" passes, while a
    // blank or lower-case "de" fails. Until it passes, the phone and file buttons and the
    // auto-import switch stay disabled.
    val validRegion = Locale.getISOCountries().contains(region)

    // Runs a request while showing progress; a failure shows the request error row.
    fun perform(block: suspend () -> Unit) {
        // requestFailed is reset at the start, so a new attempt hides the earlier error row.
        // Cancellation is rethrown before the general catch, so a coroutine cancelled with the
        // screen ends without raising requestFailed. busy is cleared in finally on every path.
        scope.launch {
            busy = true
            requestFailed = false
            try { block() } catch (error: CancellationException) { throw error } catch (error: Exception) { requestFailed = true } finally { busy = false }
        }
    }

    // The result records a refusal for the denied row. On a grant it goes straight on to store the
    // settings with the current region, so the phone button need not be tapped again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionDenied = !granted
        if (granted) perform { app.elsalor.messenger.feature.settings.configure(configure, regionState) }
    }
    // A null uri means the picker was dismissed, and nothing runs. Otherwise the document is
    // parsed inside perform, and importFile receives the report and page states.
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) perform { importFile(parseFile, uri, regionState, importReportState, viewState) } }
    // A blank region from state leaves the local choice alone, so a country the user picked is not
    // wiped; any non-blank region replaces it.
    LaunchedEffect(state.region) { if (state.region.isNotBlank()) region = state.region }
    // Restarted on every change of query or retryCount, which cancels the previous run; together
    // with the 300 ms delay, this drops keystrokes typed within that window. The length check
    // strips spaces and one leading @: "@a" gives "a" (length 1) and no search runs, while "@ab"
    // gives "ab" and searches. The search callback still receives the raw query.
    LaunchedEffect(query, retryCount) {
        searchResults = emptyList(); searchError = false; searching = query.trim().removePrefix("@").length >= 2
        // A cancellation caused by a newer keystroke is rethrown, so it does not show the search
        // error. finally still clears searching, and the next run sets it again.
        if (searching) { try { delay(300); searchResults = search(query) } catch (error: CancellationException) { throw error } catch (error: Exception) { searchError = true } finally { searching = false } }
    }
    // On any page other than the list, system back returns to the list and drops the import report
    // and the request error.
    BackHandler(enabled = view != "list") { view = "list"; importReport = null; requestFailed = false }
    // Every page switch scrolls back to the first item, because all pages share one LazyColumn
    // state.
    LaunchedEffect(view) { listState.scrollToItem(0) }
    // Disables the review buttons while a request or sync runs, or while an operation queued for
    // the selected entry is still pending.
    val selectedBusy = busy || state.syncing || state.pending.any { it.operation.entryId == selectedId }
    // Null when the id is unset, unknown or belongs to a deleted entry; the review page and its
    // buttons then render nothing.
    val selected = state.snapshot.entries.firstOrNull { it.id == selectedId && !it.deleted }
    // A linked entry no longer needs review.
    LaunchedEffect(selected?.linkedUserId) { if (view == "review" && selected?.linkedUserId != null) view = "list" }
    // Any page string other than the four named ones, including "list", uses the people title.
    val title = stringResource(when (view) { "review" -> R.string.contacts_match; "file" -> R.string.contacts_file; "phone" -> R.string.contacts_phone; "deleted" -> R.string.contacts_deleted; else -> R.string.account_people })
    Column(modifier.fillMaxSize().imePadding()) {
        // The back icon shows only away from the list, and the overflow menu shows only on the
        // list.
        ElsalorTopBar(title, navigationIcon = if (view == "list") null else { { IconButton({ view = "list"; importReport = null }, content = AddressBookScreenSingletons.backIcon) } }, actions = {
            if (view == "list") {
                IconButton({ menuOpen = true }, content = AddressBookScreenSingletons.menuIcon)
                DropdownMenu(menuOpen, { menuOpen = false }) {
                    DropdownMenuItem({ Text(stringResource(R.string.contacts_sync_now)) }, { menuOpen = false; onSync() }, leadingIcon = AddressBookScreenSingletons.refreshIcon)
                    DropdownMenuItem(AddressBookScreenSingletons.phoneText, { menuOpen = false; view = "phone" }, leadingIcon = AddressBookScreenSingletons.phoneIcon)
                    // Besides switching the page, the file entry clears any earlier report, so the
                    // file page starts at the choose-file step.
                    DropdownMenuItem(AddressBookScreenSingletons.fileText, { menuOpen = false; importReport = null; view = "file" }, leadingIcon = AddressBookScreenSingletons.fileIcon)
                    DropdownMenuItem(AddressBookScreenSingletons.deletedText, { menuOpen = false; view = "deleted" }, leadingIcon = AddressBookScreenSingletons.deleteIcon)
                    // The invite action is built and run at click time and shares the screen's
                    // busy and failure flags.
                    DropdownMenuItem({ Text(stringResource(R.string.contacts_invite)) }, { menuOpen = false; InviteShareAction(context, scope, busyState, requestFailedState)() }, leadingIcon = AddressBookScreenSingletons.inviteIcon)
                }
            }
        })
        // Shown both while the server syncs and while a local request runs.
        if (state.syncing || busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Covers local request failures and state.error alike. Refresh clears only the local flag
        // and asks for a sync, and it is disabled while anything is running.
        if (requestFailed || state.error) Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) { Text(stringResource(R.string.account_request_error), Modifier.weight(1f), color = MaterialTheme.colorScheme.error); IconButton({ requestFailed = false; onSync() }, enabled = !busy && !state.syncing, content = AddressBookScreenSingletons.refreshIconWithLabel) }
        // Shown only on the list page, where search runs; retry increments retryCount to rerun the
        // same query.
        if (view == "list" && searchError) Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) { Text(stringResource(R.string.contacts_search_error), Modifier.weight(1f), color = MaterialTheme.colorScheme.error); TextButton({ retryCount++ }, content = AddressBookScreenSingletons.retryButtonText) }
        LazyColumn(Modifier.weight(1f), state = listState, contentPadding = PaddingValues(top = 8.dp, bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            when (view) {
                "list" -> {
                    // The same text drives both the local entry filter and the account search
                    // effect.
                    item { OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp), singleLine = true, label = { Text(title) }) }
                    item { FilterPills(filterMode) }
                    if (searchResults.isNotEmpty()) item(content = AddressBookScreenSingletons.searchResultsLabel)
                    // Search keys carry a "search:" prefix and pending keys a "pending:" prefix,
                    // so equal ids from different sections never produce equal list keys.
                    items(searchResults.size, key = { searchKey(searchResults[it]) }) { index -> AddressPeopleItem(index, searchResults, state, addPerson) }
                    if (state.pending.isNotEmpty()) item { PendingLabel(state) }
                    items(state.pending.size, key = { pendingKey(state.pending[it]) }) { index -> PendingOperationItem(state.pending, scope, onRetry, state, onCancel, title, busyState, requestFailedState)(this, index) }
                    // Recomputed on each composition of the list content from the snapshot, the
                    // query and the filter index.
                    val visible = visibleAddressEntries(state.snapshot.entries, query, filterMode.value)
                    // Waits for state.loaded, so the empty message does not flash before the first
                    // snapshot arrives. It is hidden when account search results fill the page.
                    if (visible.isEmpty() && state.loaded && searchResults.isEmpty()) item { EmptyMessage(queryState, filterMode) }
                    items(visible.size, key = { entryKey(visible[it]) }) { index -> AddressEntryCardItem(visible, scope, openChat, selectedIdState, viewState, busyState, requestFailedState, context, editTarget, editText, deleteTarget)(this, index) }
                }
                "deleted" -> {
                    // Only entries flagged deleted are listed here; the main list and the review
                    // page exclude them.
                    val deleted = state.snapshot.entries.filter { it.deleted }
                    if (state.loaded && deleted.isEmpty()) item(content = AddressBookScreenSingletons.deletedEmptyText)
                    items(deleted.size, key = { entryKey(deleted[it]) }) { index -> AddressEntryRowItem(deleted, scope, onOperation, state, busyState, requestFailedState)(this, index) }
                }
                "phone", "file" -> {
                    // Both import pages start with the country picker, whose choice gates the
                    // bottom button.
                    item { SearchBox(regionState, regionMenuOpen) }
                    // The consent card shows until state reports consent; without consent the
                    // auto-import switch also stays disabled.
                    if (!state.consent) item(content = AddressBookScreenSingletons.consentCard)
                    if (view == "phone") {
                        DiscoverySettingsItem(discovery, onDiscovery, state, discoveryRunning)
                        // The importer given here ignores both boolean flags it receives and
                        // passes only the settings and the region state on.
                        ImportSettingsItem(state, scope, { settings, _, _ -> configureConsent(configure, settings, regionState) }, discoveryRunning, validRegion, permissionLauncher, busyState, requestFailedState)
                        // Shown after a refusal in this session, or when state reports the
                        // permission as denied.
                        if (permissionDenied || state.permissionDenied) item(content = AddressBookScreenSingletons.permissionDeniedItem)
                    } else {
                        // Once a file has been parsed, its card count and its new, existing and
                        // invalid split take the place of the error count row below.
                        importReport?.let { report ->
                            item { Text(pluralStringResource(R.plurals.contacts_candidates, report.cards.size, report.cards.size), Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleSmall) }
                            // The existing count is the number of parsed cards that share a phone,
                            // e-mail or username with a live entry; each card counts once, however
                            // many entries it matches.
                            ImportReportItem(report, repeatedCards(report, state.snapshot.entries))
                        }
                        // The error row appears only when no import report is present; once a
                        // report exists, its summary takes this place.
                        if (state.importErrors > 0 && importReport == null) item { ImportErrorsItem(state) }
                    }
                }
                "review" -> selected?.let { entry ->
                    item { ContactEntryItem(entry) }
                    // Only the first candidate is offered. With no candidates, a plain message
                    // shows and no buttons appear in the action bar.
                    item(content = AddressBookScreenSingletons.possibleLabel)
                    val candidate = entry.candidates.firstOrNull()
                    if (candidate == null) item(content = AddressBookScreenSingletons.noCandidatesText) else item { CandidateItem(candidate) }
                }
            }
        }
        // The bottom action bar appears only on the pages that have a primary action.
        if (view in listOf("phone", "file", "review")) {
            HorizontalDivider()
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The phone action checks READ_CONTACTS first and asks for it only when missing.
                // The file action has two steps: the first tap stores the settings and picks a
                // document, and the second imports the parsed cards. An import with zero cards
                // stays disabled. Review acts only on the first candidate, and the next one shows
                // after a reject updates state.
                when (view) {
                    "phone" -> ElsalorButton(stringResource(if (state.autoImport) R.string.contacts_sync_now else R.string.contacts_continue), { onImportContactsClick(context, permissionLauncher, scope, data, importReportState, requestFailedState, busyState) }, Modifier.fillMaxWidth(), size = ElsalorButtonSize.Large, enabled = validRegion && !busy && !state.syncing)
                    "file" -> ElsalorButton(stringResource(if (importReport == null) R.string.contacts_choose_file else R.string.contacts_import), { onImportOrReportClick(importReportState, data, state, fileLauncher, viewState, scope, busyState, requestFailedState, importCards, viewState) }, Modifier.fillMaxWidth(), size = ElsalorButtonSize.Large, enabled = validRegion && !busy && (importReport == null || importReport!!.cards.isNotEmpty()))
                    "review" -> selected?.let { entry -> entry.candidates.firstOrNull()?.let { candidate -> ElsalorButton(stringResource(R.string.contacts_confirm), { onAcceptCandidate(data, entry, candidate, scope, busyState, requestFailedState) }, Modifier.fillMaxWidth(), size = ElsalorButtonSize.Large, enabled = !selectedBusy); ElsalorButton(stringResource(R.string.contacts_reject), { onRejectCandidate(data, entry, candidate, scope, busyState, requestFailedState) }, Modifier.fillMaxWidth(), variant = ElsalorButtonVariant.Ghost, size = ElsalorButtonSize.Large, enabled = !selectedBusy) } }
                }
            }
        }
    }
    // The captured entry keeps the id even after deleteTarget is cleared.
    deleteTarget.value?.let { entry -> AlertDialog({ clearDeleteEntry(deleteTarget) }, { EntryActionButton(scope, data, entry, deleteTarget, busyState, requestFailedState) }, dismissButton = { CancelEntryButton(deleteTarget) }, title = { Text(stringResource(R.string.contacts_delete)) }, text = { AddressEntryName(entry) }) }
    // Both ways of dismissing only clear editTarget. The OK button stays disabled while the edited
    // text is blank and runs the rename in the screen's scope.
    editTarget.value?.let { entry -> AlertDialog({ clearEditEntry(editTarget) }, { EntryEditButton(scope, data, entry, editText, editTarget, busyState, requestFailedState) }, dismissButton = { TextButton({ clearEditEntry(editTarget) }, content = AddressBookScreenSingletons.cancelLabel) }, title = AddressBookScreenSingletons.renameLabel, text = { nameField(editText) }) }
}

/**
 * Live entries matching the list's search and filter. A blank query matches everything; otherwise
 * the query is matched case-insensitively against the name, username, phones and e-mails. Filter 1
 * keeps entries with a person, 2 those with candidates, 3 unlinked entries without candidates, and
 * any other value keeps all.
 */
internal fun visibleAddressEntries(entries: List<AddressEntry>, query: String, filter: Int): List<AddressEntry> =
    entries.filterNot { it.deleted }
        .filter { query.isBlank() || listOf(it.card.name, it.person?.username.orEmpty(), *it.card.phones.toTypedArray(), *it.card.emails.toTypedArray()).any { v -> v.contains(query.trim(), true) } }
        .filter { when (filter) { 1 -> it.person != null; 2 -> it.candidates.isNotEmpty(); 3 -> it.linkedUserId == null && it.candidates.isEmpty(); else -> true } }

/** Counts the imported cards that share a phone, e-mail or username with a live entry. */
internal fun repeatedCards(report: ContactImportReport, entries: List<AddressEntry>): Int =
    report.cards.count { card -> entries.any { entry -> !entry.deleted && (card.phones.any { it in entry.card.phones } || card.emails.any { it in entry.card.emails } || card.usernames.any { it in entry.card.usernames }) } }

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
    // Each source value written by these items ("phone", "file", "deleted") matches a page string
    // that AddressBookPeopleScreen switches on.
    DropdownMenuItem(
        text = { Text("Γνώριμοι από βιβλίο επαφών") },
        onClick = {
            menuExpanded.value = false
            selectedSource.value = "phone"
        },
        leadingIcon = { Icon(Icons.Filled.Phone, contentDescription = null) }
    )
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
    // The menu closes before onInvite is invoked, so the invite flow starts with no menu open.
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
    secondMenuExpanded.value = false
    action()
}

internal fun nextPage(currentPage: MutableIntState) {
    // No upper bound is applied: a page of 2 becomes 3 however many pages exist.
    currentPage.intValue = currentPage.intValue + 1
}

private fun onSearchChanged(
    query: MutableState<String>,
    countryMenuOpen: MutableState<Boolean>,
    value: String,
) {
    // Typing closes the country dropdown, so it does not stay open over the field while the query
    // changes.
    query.value = value
    countryMenuOpen.value = false
}

@Composable
private fun LazyItemScope.FilterPills(
    selected: MutableState<Int>,
    modifier: Modifier = Modifier,
) {
    // Scrolls horizontally, so all four pills stay reachable when together they are wider than the
    // screen.
    Row(
        modifier = modifier
            .padding(horizontal = 16.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A pill's position in this list is the stored filter value: 0 is everyone, and 1, 2 and 3
        // are the filters applied by visibleAddressEntries.
        listOf(
            R.string.account_everyone,
            R.string.contacts_in_elsalor,
            R.string.contacts_check,
            R.string.contacts_invite,
        ).forEachIndexed { index, label ->
            val text = stringResource(label)
            val isSelected = selected.value == index
            ElsalorFilterPill(
                label = text,
                selected = isSelected,
                onClick = { onFilterSelected(selected, index) },
            )
        }
    }
}

private fun onFilterSelected(selectedFilter: MutableState<Int>, index: Int) {
    selectedFilter.value = index
}

@Composable
private fun LazyItemScope.PendingLabel(state: AddressBookState) {
    // The pending count is passed as the format argument of the label.
    Text(
        text = stringResource(R.string.contacts_pending, state.pending.size),
        modifier = Modifier.padding(horizontal = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The prefix keeps pending keys from equalling plain entry ids in the shared list.
 */
private fun pendingKey(pending: PendingAddressOperation): Any =
    "pending:${pending.operation.operationId}"

@Composable
private fun LazyItemScope.EmptyMessage(
    query: MutableState<String>,
    selectedFilter: MutableState<Int>,
    modifier: Modifier = Modifier,
) {
    // Filter index 0 is "everyone", i.e. no filter applied.
    val hasNoFilter = query.value.isBlank() && selectedFilter.value == 0
    // With a blank query and pill 0 selected, the empty-book text shows; typing "x" or picking
    // pill 2 with no match shows the no-results text instead.
    val message = if (hasNoFilter) {
        stringResource(R.string.account_contacts_empty)
    } else {
        stringResource(R.string.contacts_no_results)
    }
    Text(
        text = message,
        modifier = modifier.padding(24.dp),
    )
}

/**
 * Entry ids are used unprefixed as list keys, so they must be unique across the snapshot, because
 * LazyColumn rejects duplicate keys.
 */
private fun entryKey(entry: AddressEntry): Any = entry.id

private fun searchEnabled(enabled: MutableState<Boolean>): Boolean = enabled.value

private fun setSearchEnabled(enabled: MutableState<Boolean>, value: Boolean) {
    enabled.value = value
}

/**
 * The prefix stops a person id from colliding with an entry id of the same value.
 */
private fun searchKey(person: AccountPerson): Any = "search:${person.id}"

@Composable
private fun LazyItemScope.SearchBox(
    countryCode: MutableState<String>,
    countryMenuOpen: MutableState<Boolean>,
    modifier: Modifier = Modifier,
) {
    // TopStart anchors the dropdown to the top-left of the tile card.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        SettingsTileCard {
            CountryTile(countryMenuOpen, countryCode)
        }
        // The menu is capped at 400 dp so the long country list fits on screen.
        DropdownMenu(
            expanded = countryMenuOpen.value,
            onDismissRequest = { countryMenuOpen.value = false },
            modifier = Modifier.heightIn(max = 400.dp),
        ) {
            CountryMenuItems(countryMenuOpen, countryCode)
        }
    }
}

@Composable
private fun CountryTile(
    countryMenuOpen: MutableState<Boolean>,
    countryCode: MutableState<String>,
) {
    val label = stringResource(R.string.contacts_country)
    // A Locale with an empty language and only a country code gives the country name in the
    // device's default language.
    val value = Locale("", countryCode.value).displayCountry
    SettingsTileRow(
        title = label,
        value = value,
        onClick = { countryMenuOpen.value = true },
        trailing = { SettingsChevron() },
    )
}

// This excerpt of the AddressBookScreen.kt file holds part of its top-level declarations: the country
// picker dropdown, the contact import and discovery switch rows, and the import report rows.
// Members used here, declared at the end of this file:
//   private fun isCountryMenuExpanded(expanded: MutableState<Boolean>): Boolean
//   private fun setCountryMenuExpanded(expanded: MutableState<Boolean>, value: Boolean)
//   private fun setSelectedCountry(selected: MutableState<String>, country: String)
//   fun isImportRunning(running: MutableState<Boolean>): Boolean
//   fun runAddressTask(scope: CoroutineScope, running: MutableState<Boolean>, completed: MutableState<Boolean>, action: suspend () -> Unit)

// Work run when automatic import gets switched off.
private fun contactImportAction(
    importer: suspend (AddressBookState, Boolean, Boolean) -> Unit,
    settings: AddressBookState,
    discoveryRunning: MutableState<Boolean>,
): suspend () -> Unit = {
    importer(settings, false, discoveryRunning.value)
}

private fun expandCountryMenu(expanded: MutableState<Boolean>) {
    setCountryMenuExpanded(expanded, true)
}

private fun collapseCountryMenu(expanded: MutableState<Boolean>) {
    setCountryMenuExpanded(expanded, false)
}

private fun selectCountry(
    country: String,
    selected: MutableState<String>,
    expanded: MutableState<Boolean>,
) {
    // The code is stored before the menu closes, so the tile shows the new country once the menu
    // disappears.
    setSelectedCountry(selected, country)
    setCountryMenuExpanded(expanded, false)
}

@Composable
private fun ColumnScope.CountryMenuItems(
    expanded: MutableState<Boolean>,
    selected: MutableState<String>,
) {
    // Items are built only while the menu is expanded, so sorting every ISO country happens only
    // when it is open; the sort reruns on each recomposition while open.
    if (isCountryMenuExpanded(expanded)) {
        // Sorted by localized name rather than by code, so the order follows the device language.
        Locale.getISOCountries().sortedBy { Locale("", it).displayCountry }.forEach { country ->
            val onClick = remember(selected, country) {
                { selectCountry(country, selected, expanded) }
            }
            DropdownMenuItem(
                text = { Text(Locale("", country).displayCountry) },
                onClick = onClick,
            )
        }
    }
}

private fun LazyListScope.ImportSettingsItem(
    settings: AddressBookState,
    scope: CoroutineScope,
    importer: suspend (AddressBookState, Boolean, Boolean) -> Unit,
    discoveryRunning: MutableState<Boolean>,
    permitted: Boolean,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    running: MutableState<Boolean>,
    completed: MutableState<Boolean>,
) {
    // The change handler only requests work. The switch shows settings.autoImport, so it flips
    // only after the state reflects the change.
    item {
        SettingsTileCard {
            SettingsTileRow(
                title = stringResource(R.string.contacts_auto),
                trailing = {
                    val autoImport = settings.autoImport
                    val onCheckedChange = remember(
                        scope,
                        importer,
                        settings,
                        discoveryRunning,
                        permitted,
                        launcher,
                    ) {
                        { checked: Boolean ->
                            if (!checked) {
                                // Switching off runs the importer with autoImport set to false
                                // through runAddressTask; discoveryRunning is read when the task
                                // runs, not when the handler is built.
                                runAddressTask(
                                    scope,
                                    running,
                                    completed,
                                    contactImportAction(
                                        importer = importer,
                                        settings = settings,
                                        discoveryRunning = discoveryRunning,
                                    ),
                                )
                            } else if (permitted) {
                                // Switching on writes no settings here: it asks for READ_CONTACTS,
                                // and the screen's permission callback stores the settings after a
                                // grant. When permitted is false nothing happens, and the switch
                                // is disabled in that case anyway.
                                launcher.launch(Manifest.permission.READ_CONTACTS)
                            }
                        }
                    }
                    Switch(
                        checked = autoImport,
                        onCheckedChange = onCheckedChange,
                        enabled = settings.consent && permitted && !isImportRunning(running),
                    )
                },
            )
        }
    }
}

private fun LazyListScope.DiscoverySettingsItem(
    discoveryOn: Boolean,
    onDiscoveryToggle: (Boolean) -> Unit,
    settings: AddressBookState,
    discoveryRunning: MutableState<Boolean>,
) {
    // Disabled while discoveryRunning is set or a sync runs. The new value goes to
    // onDiscoveryToggle unchanged, and the switch follows discoveryOn from the caller.
    item {
        SettingsTileCard {
            SettingsTileRow(
                title = stringResource(R.string.contacts_discovery),
                trailing = {
                    Switch(
                        checked = discoveryOn,
                        onCheckedChange = onDiscoveryToggle,
                        enabled = !isImportRunning(discoveryRunning) && !settings.syncing,
                    )
                },
            )
        }
    }
}

private fun LazyListScope.ImportReportItem(report: ContactImportReport, existing: Int) {
    item {
        SettingsTileCard {
            // New cards are the parsed total minus the repeats: 7 cards with 2 repeats show 5 new
            // and 2 existing. Invalid shows the report's error count.
            SettingsTileRow(title = stringResource(R.string.contacts_new), value = (report.cards.size - existing).toString())
            SettingsTileRow(title = stringResource(R.string.contacts_existing), value = existing.toString())
            SettingsTileRow(title = stringResource(R.string.contacts_invalid), value = report.errors.toString())
        }
    }
}

@Composable
private fun clearButton(state: MutableState<AddressEntry?>) {
    // Sets the held entry to null.
    TextButton({
        setSelectedEntry(state, null)
    }) { Text(text = "✖") }
}

@Composable
private fun nameField(state: MutableState<String>) {
    // Input is cut to its first 200 characters, so pasting 250 keeps 200; the field allows several
    // lines.
    val text = peopleQuery(state)
    ElsalorOutlinedTextField(
        value = text,
        onValueChange = { setNameQuery(state, it.take(200)) },
        singleLine = false,
    )
}

@Composable
fun AddressPersonRow(
    name: String,
    detail: String,
    onClick: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit,
) {
    SettingsTileCard {
        // clickable comes before padding, so the padded area is part of the touch target. Without
        // onClick the row is not clickable at all. The row is at least 80 dp tall.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min=80.dp).then(if (onClick!=null) Modifier.clickable(onClick=onClick) else Modifier).padding(start=16.dp, top=12.dp, end=8.dp, bottom=12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ElsalorAvatar(name = name, size = ElsalorAvatarSize.Small)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The name and the detail each wrap to at most two lines and end with an ellipsis.
                Text(name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                Text(detail, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Caller actions sit at the trailing end, after the weighted text column has taken the
            // remaining width.
            actions()
        }
    }
}

fun setNameInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAddressInput(state: MutableState<String>, value: String) {
    state.value = value
}

fun setEditNameInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setEditAddressInput(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * In the screen, setting null here returns the file page to its choose-file step, because the
 * bottom button branches on a null report.
 */
fun setImportReport(state: MutableState<ContactImportReport?>, report: ContactImportReport?) {
    state.value = report
}

private fun setSelectedIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setMatchedPeople(state: MutableState<List<AccountPerson>>, people: List<AccountPerson>) {
    state.value = people
}

fun setEditedEntry(state: MutableState<AddressEntry?>, entry: AddressEntry?) {
    state.value = entry
}

fun setSelectedEntry(state: MutableState<AddressEntry?>, entry: AddressEntry?) {
    state.value = entry
}

fun setNameQuery(state: MutableState<String>, value: String) {
    state.value = value
}

// Small state helpers of the country picker and the import rows.
private fun isCountryMenuExpanded(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun setCountryMenuExpanded(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

private fun setSelectedCountry(selected: MutableState<String>, country: String) {
    selected.value = country
}

/**
 * In the screen, the flag passed here is either the shared busy flag or discoveryRunning.
 */
fun isImportRunning(running: MutableState<Boolean>): Boolean = running.value

private fun peopleQuery(state: MutableState<String>): String = state.value

/**
 * Runs an address-book request while busy is set. A failure other than cancellation raises the
 * error flag; busy is cleared on every outcome.
 */
internal fun runAddressTask(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<Boolean>,
    block: suspend () -> Unit,
) {
    // Launched in the caller's scope, so cancelling that scope cancels the request.
    scope.launch {
        busy.value = true
        // The error flag is cleared before the block runs, so a retry hides the earlier failure.
        error.value = false
        try {
            block()
        } catch (cause: CancellationException) {
            // Rethrown, so a cancelled coroutine finishes as cancelled and does not set the error
            // flag.
            throw cause
        } catch (_: Exception) {
            error.value = true
        } finally {
            busy.value = false
        }
    }
}

// List-item composables for imported contacts and candidates, and the click handlers and
// remembered actions that run the import and the entry edits or deletes.
// Helpers declared at the end of this file:
// private fun readImportReport(state: MutableState<ContactImportReport?>): ContactImportReport?
// fun readQuery(state: MutableState<String>): String
// fun runAddressTask(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<Boolean>, block: suspend () -> Unit)
// fun setDeleteEntry(state: MutableState<AddressEntry?>, entry: AddressEntry?)
// fun setEditEntry(state: MutableState<AddressEntry?>, entry: AddressEntry?)
@Composable
private fun LazyItemScope.ImportErrorsItem(state: AddressBookState) {
    // Shown on the file page only while no import report is present.
    Text(
        text = stringResource(R.string.contacts_invalid_count, state.importErrors),
        modifier = Modifier.padding(horizontal = 24.dp),
    )
}

@Composable
private fun LazyItemScope.ContactEntryItem(entry: AddressEntry) {
    SettingsTileCard {
        // The subtitle lists phones, then e-mails, then usernames, one per line; a card without
        // any of these gives an empty subtitle.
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
        // Any reason other than "phone" or "email" is worded as a username match.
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

private fun onImportContactsClick(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    data: AddressBookData,
    importReport: MutableState<ContactImportReport?>,
    summary: MutableState<Boolean>,
    isBusy: MutableState<Boolean>,
) {
    // With the permission already granted, the import runs at once. Otherwise only the request is
    // launched, and the screen's permission callback carries on after a grant.
    if (
        context.checkSelfPermission(Manifest.permission.READ_CONTACTS) ==
        PackageManager.PERMISSION_GRANTED
    ) {
        // The screen's busy flag and request failure flag fill runAddressTask's busy and error
        // slots.
        runAddressTask(scope, isBusy, summary) {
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
    fileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    importTarget: MutableState<String>,
    scope: CoroutineScope,
    isBusy: MutableState<Boolean>,
    summary: MutableState<Boolean>,
    sendReport: suspend (ContactImportReport) -> Unit,
    reportOpen: MutableState<String>,
) {
    // A null report means the first tap, which stores settings and opens the picker. A present
    // report means the second tap, which hands the report to finishImport with sendReport.
    val report = readImportReport(importReport)
    if (report == null) {
        runAddressTask(scope, isBusy, summary) {
            checkAndImport(data, state, fileLauncher, importTarget)
        }
    } else {
        runAddressTask(scope, isBusy, summary) {
            finishImport(sendReport, report, importReport, reportOpen)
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
    // Once the entry gets a linked user, the screen's effect on linkedUserId returns from review
    // to the list.
    runAddressTask(scope, isBusy, summary) {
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
    // The review page always shows the first candidate, so after a reject the next one appears
    // once state updates.
    runAddressTask(scope, isBusy, summary) {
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
    // Keyed on scope, data and entry, so a different target builds a new handler.
    val onClick = remember(scope, data, entry) {
        {
            runAddressTask(scope, isBusy, summary) {
                deleteEntry(data, entry, scanning)
            }
            Unit
        }
    }
    TextButton(onClick) { Text(stringResource(android.R.string.ok)) }
}

@Composable
private fun CancelEntryButton(scanning: MutableState<AddressEntry?>) {
    // Cancel only clears the target; no request runs.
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
    val onClick = remember(scope, data, entry) {
        {
            runAddressTask(scope, isBusy, summary) {
                editEntry(data, entry, scanning, editing)
            }
            Unit
        }
    }
    // A blank or whitespace-only name keeps OK disabled.
    TextButton(onClick, enabled = readQuery(scanning).isNotBlank()) { Text(stringResource(android.R.string.ok)) }
}

/** The address-book actions the import and review handlers above run through. */
internal class AddressBookData(
    val configure: suspend (Boolean, Boolean, String) -> Unit,
    val onOperation: suspend (AddressOperation) -> Unit,
    val region: MutableState<String>,
) {
    /**
     * Both actions pass onOperation to the shared helpers, so review changes go out through the
     * same callback as deletes and renames.
     */
    suspend fun acceptCandidate(entry: AddressEntry, candidate: ContactCandidate) = linkCandidate(onOperation, entry, candidate)

    suspend fun rejectCandidate(entry: AddressEntry, candidate: ContactCandidate) =
        app.elsalor.messenger.feature.settings.rejectCandidate(onOperation, entry, candidate)
}

// Phone import: stores the settings with auto-import and consent on, which starts a sync of the
// phone's contacts; any earlier file report is dropped.
private suspend fun importContacts(data: AddressBookData, importReport: MutableState<ContactImportReport?>) {
    // Settings are stored first. If that throws, the earlier report stays and runAddressTask
    // raises the error flag.
    configure(data.configure, data.region)
    importReport.value = null
}

// First step of a file import: stores consent and region, opens the picker and shows the file page.
private suspend fun checkAndImport(
    data: AddressBookData,
    state: AddressBookState,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    importTarget: MutableState<String>,
) {
    // The page switches to "file" only after pickVcardFile returns, so a failure leaves the page
    // unchanged.
    pickVcardFile(data.configure, state, launcher, data.region)
    importTarget.value = "file"
}

/**
 * Forwards the delete to deleteAddressEntry with the operation callback and the dialog's target
 * state.
 */
private suspend fun deleteEntry(data: AddressBookData, entry: AddressEntry, scanning: MutableState<AddressEntry?>) =
    deleteAddressEntry(data.onOperation, entry, scanning)

private suspend fun editEntry(data: AddressBookData, entry: AddressEntry, scanning: MutableState<String>, editing: MutableState<AddressEntry?>) =
    renameAddressEntry(data.onOperation, entry, scanning, editing)

private fun readImportReport(state: MutableState<ContactImportReport?>): ContactImportReport? = state.value

/**
 * Used by EntryEditButton to enable OK only for a non-blank name.
 */
fun readQuery(state: MutableState<String>): String = state.value

fun setDeleteEntry(state: MutableState<AddressEntry?>, entry: AddressEntry?) {
    state.value = entry
}

fun setEditEntry(state: MutableState<AddressEntry?>, entry: AddressEntry?) {
    state.value = entry
}
