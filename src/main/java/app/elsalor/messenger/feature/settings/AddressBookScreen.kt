package app.elsalor.messenger.feature.settings

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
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
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.elsalor.messenger.core.common.model.AccountPerson
import app.elsalor.messenger.core.common.model.AddressBookState
import app.elsalor.messenger.core.common.model.AddressEntry
import app.elsalor.messenger.core.common.model.AddressOperation
import app.elsalor.messenger.core.common.model.ContactImportReport
import app.elsalor.messenger.core.designsystem.component.ElsalorButton
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonSize
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonVariant
import app.elsalor.messenger.core.designsystem.component.ElsalorTopBar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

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
                    items(searchResults) { person -> Row(Modifier.fillMaxWidth().clickable { scope.launch { openChat(person) } }.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) { Text(person.displayName, Modifier.weight(1f)); TextButton({ addPerson(person.userId) }) { Text(stringResource(R.string.contacts_add)) } } }
                    items(state.snapshot.entries.filter { !it.deleted }, key = { it.id }) { entry ->
                        Column(Modifier.fillMaxWidth().clickable { expandedId = if (expandedId == entry.id) null else entry.id }.padding(horizontal = 16.dp)) {
                            Text(entry.displayName, style = MaterialTheme.typography.bodyLarge)
                            if (expandedId == entry.id) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Matching is offered only for unlinked entries that have at least
                                // one candidate.
                                if (entry.linkedUserId == null && !entry.candidates.isNullOrEmpty()) TextButton({ selectedId = entry.id; view = "review" }) { Text(stringResource(R.string.contacts_match)) }
                                TextButton({ editText = entry.displayName; editTarget = entry }, enabled = !busy) { Text(stringResource(R.string.contacts_edit)) }
                                TextButton({ deleteTarget = entry }, enabled = !busy) { Text(stringResource(R.string.contacts_delete)) }
                            }
                            // Retry and cancel appear while any pending operation refers to this
                            // entry.
                            if (state.pending.any { it.operation.entryId == entry.id }) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                TextButton({ perform { onRetry(entry.id) } }, enabled = !busy) { Text(stringResource(R.string.account_refresh)) }
                                TextButton({ perform { onCancel(entry.id) } }, enabled = !busy) { Text(stringResource(R.string.messages_cancel)) }
                            }
                        }
                    }
                }
                "deleted" -> items(state.snapshot.entries.filter { it.deleted }, key = { it.id }) { entry -> Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) { Text(entry.displayName, Modifier.weight(1f)); TextButton({ perform { onOperation(AddressOperation.Restore(entry.id)) } }, enabled = !busy) { Text(stringResource(R.string.contacts_restore)) } } }
                "phone", "file" -> {
                    item { Box(Modifier.padding(horizontal = 16.dp)) { OutlinedButton({ regionMenuOpen = true }, enabled = !busy) { Text(region) }; DropdownMenu(regionMenuOpen, { regionMenuOpen = false }) { Locale.getISOCountries().forEach { code -> DropdownMenuItem({ Text(Locale("", code).displayCountry) }, { region = code; regionMenuOpen = false }) } } } }
                    if (view == "phone") {
                        item { Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) { Text(stringResource(R.string.contacts_discovery), Modifier.weight(1f)); Switch(discovery, onDiscovery) } }
                        if (permissionDenied) item { Text(stringResource(R.string.contacts_permission_denied), Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
                    } else importReport?.let { report -> item { Text(pluralStringResource(R.plurals.contacts_candidates, report.cards.size, report.cards.size), Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleSmall) } }
                }
                "review" -> selected?.let { entry -> item { Text(entry.displayName, Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleMedium) }; items(entry.candidates.orEmpty()) { candidate -> Text(candidate.displayName, Modifier.padding(horizontal = 16.dp)) } }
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
                    "review" -> selected?.let { entry -> entry.candidates?.firstOrNull()?.let { candidate -> ElsalorButton(stringResource(R.string.contacts_confirm), { perform { onOperation(AddressOperation.Link(entry.id, candidate.userId)) } }, Modifier.fillMaxWidth(), size = ElsalorButtonSize.Large, enabled = !selectedBusy); ElsalorButton(stringResource(R.string.contacts_reject), { perform { onOperation(AddressOperation.Reject(entry.id, candidate.userId)) } }, Modifier.fillMaxWidth(), variant = ElsalorButtonVariant.Ghost, size = ElsalorButtonSize.Large, enabled = !selectedBusy) } }
                }
            }
        }
    }
    // The dialog closes at once and the delete runs in the background. The captured entry keeps
    // the id even after deleteTarget is cleared.
    deleteTarget?.let { entry -> AlertDialog({ deleteTarget = null }, { TextButton({ perform { onOperation(AddressOperation.Delete(entry.id)) }; deleteTarget = null }) { Text(stringResource(R.string.contacts_delete)) } }, dismissButton = { TextButton({ deleteTarget = null }) { Text(stringResource(R.string.messages_cancel)) } }, title = { Text(stringResource(R.string.contacts_delete)) }, text = { Text(entry.displayName) }) }
    // The new name is trimmed, so "  Ann " is saved as "Ann". A blank field disables the button.
    editTarget?.let { entry -> AlertDialog({ editTarget = null }, { TextButton({ perform { onOperation(AddressOperation.Rename(entry.id, editText.trim())) }; editTarget = null }, enabled = editText.isNotBlank()) { Text(stringResource(R.string.contacts_edit)) } }, dismissButton = { TextButton({ editTarget = null }) { Text(stringResource(R.string.messages_cancel)) } }, title = { Text(stringResource(R.string.contacts_edit)) }, text = { OutlinedTextField(editText, { editText = it }, singleLine = true) }) }
}
