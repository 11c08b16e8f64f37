package app.elsalor.messenger.feature.settings

import android.Manifest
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
    // Pages are keyed by the strings "list", "review", "file", "phone" and "deleted". Any other
    // value falls through to the people title.
    var view by rememberSaveable { mutableStateOf(initialPage) }
    var region by rememberSaveable { mutableStateOf(state.region) }
    var selectedId by rememberSaveable { mutableStateOf(initialEntryId) }
    var query by rememberSaveable { mutableStateOf("") }
    var expandedId by rememberSaveable { mutableStateOf<String?>(null) }
    // The values held with plain remember are lost on recreation while view is saved. After
    // rotation the "file" page comes back with no import report and shows the choose-file step
    // again.
    var menuOpen by remember { mutableStateOf(false) }
    var regionMenuOpen by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    var busy by remember { mutableStateOf(false) }
    var requestFailed by remember { mutableStateOf(false) }
    var permissionDenied by remember { mutableStateOf(false) }
    var importReport by remember { mutableStateOf<ContactImportReport?>(null) }
    var searchError by remember { mutableStateOf(false) }
    var searching by remember { mutableStateOf(false) }
    var retryCount by remember { mutableIntStateOf(0) }
    var searchResults by remember { mutableStateOf(emptyList<AccountPerson>()) }
    var deleteTarget by remember { mutableStateOf<AddressEntry?>(null) }
    var editTarget by remember { mutableStateOf<AddressEntry?>(null) }
    var editText by remember { mutableStateOf("") }
    // Only a two-letter code from Locale.getISOCountries counts as valid. A blank or unknown
    // region disables the phone and file action buttons.
    val validRegion = Locale.getISOCountries().contains(region)

    // Runs a request while showing progress; a failure shows the request error row.
    fun perform(block: suspend () -> Unit) {
        scope.launch {
            busy = true
            requestFailed = false
            // Cancellation is rethrown so leaving the screen stops the request instead of showing
            // the request error row. The finally block clears busy on success, failure and
            // cancellation alike.
            try { block() } catch (error: CancellationException) { throw error } catch (error: Exception) { requestFailed = true } finally { busy = false }
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionDenied = !granted
        // When permission is granted, this makes the same configure call the phone button makes
        // when permission is already held. A denial keeps the message visible on the phone page.
        if (granted) perform { configure(true, true, region) }
    }
    // A cancelled picker returns null and leaves the page unchanged. The report is stored before
    // the view is set, so the import button sees it.
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) perform { importReport = parseFile(uri, region); view = "file" } }
    // A blank stored region never overwrites the user's pick, so the dropdown choice survives
    // until state carries a real region.
    LaunchedEffect(state.region) { if (state.region.isNotBlank()) region = state.region }
    // Keying on retryCount lets the retry button rerun the same query, which a plain query key
    // would not do.
    LaunchedEffect(query, retryCount) {
        // A search runs only when the query, trimmed and with one leading "@" removed, has at
        // least 2 characters. For example, "@a" becomes "a", which is too short, while " @ab"
        // becomes "ab" and is searched. Old results and errors are cleared first, so a stale list
        // never sits under a new query.
        searchResults = emptyList(); searchError = false; searching = query.trim().removePrefix("@").length >= 2
        // A change to query or retryCount restarts this effect and cancels the pending delay. The
        // 300 ms wait therefore acts as a debounce, and only a pause in typing reaches search. The
        // raw query is passed, not the trimmed one.
        if (searching) { try { delay(300); searchResults = search(query) } catch (error: CancellationException) { throw error } catch (error: Exception) { searchError = true } finally { searching = false } }
    }
    // This is enabled only off the list, so back on the list page reaches the system as usual.
    BackHandler(enabled = view != "list") { view = "list"; importReport = null; requestFailed = false }
    // The single LazyColumn shares one list state across all pages, so each page switch resets the
    // scroll to the top.
    LaunchedEffect(view) { listState.scrollToItem(0) }
    // Confirm and reject stay disabled while any request runs, a sync is in progress, or an
    // operation for this entry is still pending.
    val selectedBusy = busy || state.syncing || state.pending.any { it.operation.entryId == selectedId }
    // Deleted entries never count as selected, so deleting one empties the review page.
    val selected = state.snapshot.entries.firstOrNull { it.id == selectedId && !it.deleted }
    // A linked entry no longer needs review.
    LaunchedEffect(selected?.linkedUserId) { if (view == "review" && selected?.linkedUserId != null) view = "list" }
    val title = stringResource(when (view) { "review" -> R.string.contacts_match; "file" -> R.string.contacts_file; "phone" -> R.string.contacts_phone; "deleted" -> R.string.contacts_deleted; else -> R.string.account_people })
    Column(modifier.fillMaxSize().imePadding()) {
        ElsalorTopBar(title, navigationIcon = if (view == "list") null else { { IconButton({ view = "list"; importReport = null }) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back)) } } }, actions = {
            if (view == "list") {
                IconButton({ menuOpen = true }) { Icon(Icons.Rounded.MoreVert, null) }
                DropdownMenu(menuOpen, { menuOpen = false }) {
                    DropdownMenuItem({ Text(stringResource(R.string.contacts_sync_now)) }, { menuOpen = false; onSync() })
                    DropdownMenuItem({ Text(stringResource(R.string.contacts_phone)) }, { menuOpen = false; view = "phone" })
                    // The report is cleared so this menu always opens at the choose-file step.
                    DropdownMenuItem({ Text(stringResource(R.string.contacts_file)) }, { menuOpen = false; importReport = null; view = "file" })
                    DropdownMenuItem({ Text(stringResource(R.string.contacts_deleted)) }, { menuOpen = false; view = "deleted" })
                }
            }
        })
        if (state.syncing || busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The refresh button clears the local failure and triggers a sync. It is disabled while
        // work is already running so taps do not stack.
        if (requestFailed || state.error) Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) { Text(stringResource(R.string.account_request_error), Modifier.weight(1f), color = MaterialTheme.colorScheme.error); IconButton({ requestFailed = false; onSync() }, enabled = !busy && !state.syncing) { Icon(Icons.Rounded.Refresh, null) } }
        if (view == "list" && searchError) Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) { Text(stringResource(R.string.contacts_search_error), Modifier.weight(1f), color = MaterialTheme.colorScheme.error); TextButton({ retryCount++ }) { Text(stringResource(R.string.account_refresh)) } }
        LazyColumn(Modifier.weight(1f), state = listState, contentPadding = PaddingValues(top = 8.dp, bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            when (view) {
                "list" -> {
                    item { OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp), singleLine = true, label = { Text(title) }) }
                    items(searchResults) { person -> Row(Modifier.fillMaxWidth().clickable { scope.launch { openChat(person) } }.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) { Text(person.name, Modifier.weight(1f)); TextButton({ addPerson(person.id) }) { Text(stringResource(R.string.contacts_add)) } } }
                    items(state.snapshot.entries.filter { !it.deleted }, key = { it.id }) { entry ->
                        Column(Modifier.fillMaxWidth().clickable { expandedId = if (expandedId == entry.id) null else entry.id }.padding(horizontal = 16.dp)) {
                            Text(entry.card.name, style = MaterialTheme.typography.bodyLarge)
                            if (expandedId == entry.id) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Matching is offered only for unlinked entries that have at least
                                // one candidate.
                                if (entry.linkedUserId == null && entry.candidates.isNotEmpty()) TextButton({ selectedId = entry.id; view = "review" }) { Text(stringResource(R.string.contacts_match)) }
                                TextButton({ editText = entry.card.name; editTarget = entry }, enabled = !busy) { Text(stringResource(R.string.contacts_edit)) }
                                TextButton({ deleteTarget = entry }, enabled = !busy) { Text(stringResource(R.string.contacts_delete)) }
                            }
                            // Retry and cancel appear while any pending operation refers to this
                            // entry.
                            if (state.pending.any { it.operation.entryId == entry.id }) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                TextButton({ perform { state.pending.filter { it.operation.entryId == entry.id }.forEach { onRetry(it.operation.operationId) } } }, enabled = !busy) { Text(stringResource(R.string.account_refresh)) }
                                TextButton({ perform { state.pending.filter { it.operation.entryId == entry.id }.forEach { onCancel(it.operation.operationId) } } }, enabled = !busy) { Text(stringResource(R.string.messages_cancel)) }
                            }
                        }
                    }
                }
                "deleted" -> items(state.snapshot.entries.filter { it.deleted }, key = { it.id }) { entry -> Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) { Text(entry.card.name, Modifier.weight(1f)); TextButton({ perform { onOperation(AddressOperation(type = "restore", entryId = entry.id, baseVersion = entry.version)) } }, enabled = !busy) { Text(stringResource(R.string.contacts_restore)) } } }
                "phone", "file" -> {
                    item { Box(Modifier.padding(horizontal = 16.dp)) { OutlinedButton({ regionMenuOpen = true }, enabled = !busy) { Text(region) }; DropdownMenu(regionMenuOpen, { regionMenuOpen = false }) { Locale.getISOCountries().forEach { code -> DropdownMenuItem({ Text(Locale("", code).displayCountry) }, { region = code; regionMenuOpen = false }) } } } }
                    if (view == "phone") {
                        item { Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) { Text(stringResource(R.string.contacts_discovery), Modifier.weight(1f)); Switch(discovery, onDiscovery) } }
                        if (permissionDenied) item { Text(stringResource(R.string.contacts_permission_denied), Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
                    } else importReport?.let { report -> item { Text(pluralStringResource(R.plurals.contacts_candidates, report.cards.size, report.cards.size), Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleSmall) } }
                }
                "review" -> selected?.let { entry -> item { Text(entry.card.name, Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleMedium) }; items(entry.candidates) { candidate -> Text(candidate.person.name, Modifier.padding(horizontal = 16.dp)) } }
            }
        }
        if (view in listOf("phone", "file", "review")) {
            HorizontalDivider()
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The phone action checks READ_CONTACTS first and asks for it only when missing.
                // The file action has two steps: the first tap picks a document, and the second
                // calls configure before importCards, keeping the current autoImport value. An
                // import with zero cards stays disabled. Review acts only on the first candidate,
                // and the next one shows after a reject updates state.
                when (view) {
                    "phone" -> ElsalorButton(stringResource(if (state.autoImport) R.string.contacts_sync_now else R.string.contacts_continue), { if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) perform { configure(true, true, region) } else permissionLauncher.launch(Manifest.permission.READ_CONTACTS) }, Modifier.fillMaxWidth(), size = ElsalorButtonSize.Large, enabled = validRegion && !busy && !state.syncing)
                    "file" -> ElsalorButton(stringResource(if (importReport == null) R.string.contacts_choose_file else R.string.contacts_import), { val report = importReport; if (report == null) fileLauncher.launch(arrayOf("*/*")) else perform { configure(true, state.autoImport, region); importCards(report); importReport = null; view = "list" } }, Modifier.fillMaxWidth(), size = ElsalorButtonSize.Large, enabled = validRegion && !busy && (importReport == null || importReport!!.cards.isNotEmpty()))
                    "review" -> selected?.let { entry -> entry.candidates.firstOrNull()?.let { candidate -> ElsalorButton(stringResource(R.string.contacts_confirm), { perform { linkCandidate(onOperation, entry, candidate) } }, Modifier.fillMaxWidth(), size = ElsalorButtonSize.Large, enabled = !selectedBusy); ElsalorButton(stringResource(R.string.contacts_reject), { perform { rejectCandidate(onOperation, entry, candidate) } }, Modifier.fillMaxWidth(), variant = ElsalorButtonVariant.Ghost, size = ElsalorButtonSize.Large, enabled = !selectedBusy) } }
                }
            }
        }
    }
    // The dialog closes at once and the delete runs in the background. The captured entry keeps
    // the id even after deleteTarget is cleared.
    deleteTarget?.let { entry -> AlertDialog({ deleteTarget = null }, { TextButton({ perform { onOperation(AddressOperation(type = "delete", entryId = entry.id, baseVersion = entry.version)) }; deleteTarget = null }) { Text(stringResource(R.string.contacts_delete)) } }, dismissButton = { TextButton({ deleteTarget = null }) { Text(stringResource(R.string.messages_cancel)) } }, title = { Text(stringResource(R.string.contacts_delete)) }, text = { Text(entry.card.name) }) }
    // The new name is trimmed, so "  Ann " is saved as "Ann". A blank field disables the button.
    editTarget?.let { entry -> AlertDialog({ editTarget = null }, { TextButton({ perform { onOperation(AddressOperation(type = "rename", entryId = entry.id, baseVersion = entry.version, name = editText.trim())) }; editTarget = null }, enabled = editText.isNotBlank()) { Text(stringResource(R.string.contacts_edit)) } }, dismissButton = { TextButton({ editTarget = null }) { Text(stringResource(R.string.messages_cancel)) } }, title = { Text(stringResource(R.string.contacts_edit)) }, text = { OutlinedTextField(editText, { editText = it }, singleLine = true) }) }
}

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

private fun onSearchChanged(
    query: MutableState<String>,
    countryMenuOpen: MutableState<Boolean>,
    value: String,
) {
    query.value = value
    // Typing closes the country menu, so the dropdown never stays open over a changed list.
    countryMenuOpen.value = false
}

@Composable
private fun LazyItemScope.FilterPills(
    selected: MutableState<Int>,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .padding(horizontal = 16.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The position in this list is the filter index stored in selected; index 0 must stay
        // "everyone" because EmptyMessage treats 0 as no filter.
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
    Text(
        text = stringResource(R.string.contacts_pending, state.pending.size),
        modifier = Modifier.padding(horizontal = 24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The "pending:" prefix keeps these keys apart from "search:" keys in the same lazy list, where
 * duplicate keys are not allowed.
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
    // A whitespace-only query counts as blank, so with filter 0 the book itself is empty; any
    // other case means the filters matched nothing.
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

private fun entryKey(entry: AddressEntry): Any = entry.id

private fun searchEnabled(enabled: MutableState<Boolean>): Boolean = enabled.value

private fun setSearchEnabled(enabled: MutableState<Boolean>, value: Boolean) {
    enabled.value = value
}

private fun searchKey(person: AccountPerson): Any = "search:${person.id}"

@Composable
private fun LazyItemScope.SearchBox(
    countryCode: MutableState<String>,
    countryMenuOpen: MutableState<Boolean>,
    modifier: Modifier = Modifier,
) {
    // The Box is the anchor the DropdownMenu positions itself against, so the menu opens over the
    // country tile.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        SettingsTileCard {
            CountryTile(countryMenuOpen, countryCode)
        }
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
    // Shows the country name in the default locale, e.g. "DE" becomes "Germany" under English.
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
    setSelectedCountry(selected, country)
    // Choosing a country stores it and closes the menu in one step.
    setCountryMenuExpanded(expanded, false)
}

@Composable
private fun ColumnScope.CountryMenuItems(
    expanded: MutableState<Boolean>,
    selected: MutableState<String>,
) {
    // Menu items are composed only while the menu is open.
    if (isCountryMenuExpanded(expanded)) {
        // Locale("", code) is a country-only locale, so the list is sorted by country name in the
        // device's language, not by ISO code.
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
    item {
        SettingsTileCard {
            // The switch shows the stored autoImport value, not the tap, and accepts input only
            // with consent, permission and no import running.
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
                                // Turning the switch off passes false as the auto-import flag and
                                // the current discovery state to the importer, through
                                // runContactImport so that running and completed track the work.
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
                                // Turning it on does not change the setting here; it only asks for
                                // READ_CONTACTS, and the launcher's result callback decides what
                                // follows.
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
    item {
        SettingsTileCard {
            // Discovery cannot be toggled while discovery is running or a sync is in progress.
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
            // New contacts are all imported cards minus the existing ones, e.g. 12 cards with 5
            // existing shows 7.
            SettingsTileRow(title = stringResource(R.string.contacts_new), value = (report.cards.size - existing).toString())
            SettingsTileRow(title = stringResource(R.string.contacts_existing), value = existing.toString())
            SettingsTileRow(title = stringResource(R.string.contacts_invalid), value = report.errors.toString())
        }
    }
}

@Composable
private fun clearButton(state: MutableState<AddressEntry?>) {
    // Clearing only sets the selection to null. The entry itself stays untouched.
    TextButton({
        setSelectedEntry(state, null)
    }) { Text(text = "✖") }
}

@Composable
private fun nameField(state: MutableState<String>) {
    val text = peopleQuery(state)
    // Input is cut to its first 200 characters. A pasted 250-character text keeps only the first
    // 200.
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
        // Click handling is added only when onClick is given, so rows without it show no ripple
        // and ignore taps. It comes before padding, so the padded area is part of the tap target
        // too.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min=80.dp).then(if (onClick!=null) Modifier.clickable(onClick=onClick) else Modifier).padding(start=16.dp, top=12.dp, end=8.dp, bottom=12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ElsalorAvatar(name = name, size = ElsalorAvatarSize.Small)
            // weight(1f) gives the text column all width left after the avatar and actions. Long
            // names ellipsize after two lines instead of pushing the actions off screen.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(name, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
                Text(detail, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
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

fun setImportReport(state: MutableState<ContactImportReport?>, report: ContactImportReport?) {
    state.value = report
}

/**
 * intValue stores the primitive without boxing.
 */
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
    scope.launch {
        busy.value = true
        error.value = false
        try {
            block()
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            error.value = true
        } finally {
            busy.value = false
        }
    }
}
