/*
 * Holds the state of an address-book people screen, including its mode, region, lookup, paging,
 * busy and error flags, and the last contact import report. A permission launcher and a
 * file-picker launcher both start imports through the local task helper, which stores each
 * resulting report. The top bar's back button and actions share the screen's MutableState holders,
 * so a write from either one, or from the system back handler, updates the same mode and report.
 * The actions and dropdown appear only while the mode is "list".
 */
package app.elsalor.messenger.feature.settings

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.elsalor.messenger.core.common.model.AccountPerson
import app.elsalor.messenger.core.common.model.AddressBookState
import app.elsalor.messenger.core.common.model.AddressEntry
import app.elsalor.messenger.core.common.model.ContactImportReport
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun AddressBookPeopleScreen(
    addressBookState: AddressBookState,
    initialMode: String,
    initialLookup: String,
    onImportDeviceContacts: suspend (String?, String?, (ContactImportReport) -> Unit) -> Unit,
    onImportFile: suspend (Uri, String) -> ContactImportReport,
    onRevoke: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Kept as a MutableState holder, not only delegated, so child composables can write the mode
    // directly.
    val modeState = remember { mutableStateOf(initialMode) }
    var mode by modeState
    // Falls back to the device country, then to "RU", when the stored region is blank.
    var region by remember {
        mutableStateOf(addressBookState.region.ifBlank { Locale.getDefault().country.ifBlank { "RU" } })
    }
    var lookup by remember { mutableStateOf(initialLookup) }
    var search by remember { mutableStateOf("") }
    var page by remember { mutableStateOf(0) }
    val menuState = remember { mutableStateOf(false) }
    val confirmState = remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    var permissionDenied by remember { mutableStateOf(false) }
    // Passed as a holder to the back button so it can clear the report from outside this function.
    val reportState = remember { mutableStateOf<ContactImportReport?>(null) }
    var importReport by reportState
    var showPicker by remember { mutableStateOf(false) }
    var showSheet by remember { mutableStateOf(false) }
    val progress by remember { mutableIntStateOf(0) }
    val results by remember { mutableStateOf(emptyList<AccountPerson>()) }
    var selectedEntry by remember { mutableStateOf<AddressEntry?>(null) }
    var editedEntry by remember { mutableStateOf<AddressEntry?>(null) }
    var pendingName by remember { mutableStateOf("") }

    // Runs an import step with the busy flag set; any failure except cancellation raises the error flag.
    fun task(action: suspend () -> Unit) {
        scope.launch {
            busy = true
            error = false
            try {
                action()
            } catch (e: CancellationException) {
                // Rethrowing lets the scope's cancellation (for example when the screen leaves
                // composition) end the coroutine instead of being shown as an import error.
                throw e
            } catch (e: Exception) {
                error = true
            } finally {
                // Runs on success, failure and cancellation alike, so busy never stays set after
                // the action ends.
                busy = false
            }
        }
    }

    // A denial only sets permissionDenied; a grant starts the device import with both optional
    // arguments null, and the callback stores whatever report it is handed.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionDenied = !granted
        if (granted) {
            task { onImportDeviceContacts(null, null) { importReport = it } }
        }
    }
    // GetContent yields a null Uri when the user backs out of the picker, so nothing is started in
    // that case.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            task {
                // Imports with the region as it stands at call time, then resets paging so the new
                // report shows from its first page.
                importReport = onImportFile(uri, region)
                page = 0
            }
        }
    }

    ElsalorTopBar(
        navigationIcon = { AddressBookScreenBackButton(modeState, reportState) },
        actions = { AddressBookScreenTopBarActions(modeState, menuState, onRevoke, confirmState) },
    )

    // Active only outside "list", so back from the list falls through to the default back
    // handling, while back from another mode returns to the list and clears the report and error.
    BackHandler(enabled = mode != "list") {
        mode = "list"
        importReport = null
        error = false
    }
}

@Composable
private fun AddressBookScreenBackButton(
    state: MutableState<String>,
    report: MutableState<ContactImportReport?>,
) {
    // Does the same mode and report reset as the system back handler, but leaves the error flag as
    // it is.
    IconButton(
        onClick = {
            state.value = "list"
            report.value = null
        },
    ) {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back")
    }
}

@Composable
private fun RowScope.AddressBookScreenTopBarActions(
    state: MutableState<String>,
    menu: MutableState<Boolean>,
    revoke: () -> Unit,
    params: MutableState<Boolean>,
) {
    // In any mode other than "list" the top bar shows no actions.
    if (state.value == "list") {
        Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { menu.value = true }) {
                Icon(Icons.Rounded.Add, contentDescription = "Add")
            }
            DropdownMenu(
                expanded = menu.value,
                onDismissRequest = { menu.value = false },
            ) {
                // The confirm holder arrives here as params and is passed on together with the
                // mode, the revoke callback and the menu holder.
                menuItems(state, revoke, menu, params)
            }
        }
    }
}
