/*
 * Renders the account-management screens (signed-in sessions, sent files and account deletion) in
 * Compose and formats last-seen times. Each screen gets its data and actions from the caller as
 * parameters and keeps only UI state of its own: which dialog is open, whether a request failed,
 * when to ask for another page, and the steps of the deletion form. The sessions screen refreshes
 * once on entry, then ends one session or all others through a suspend callback after a
 * confirmation dialog. The files screen asks for the next page when the end of the list is
 * visible. The deletion screen loads a preparation, collects new owners for groups, then takes a
 * credential and typed confirmation before calling delete.
 */
package app.elsalor.messenger.feature.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.AccountDeletion
import app.elsalor.messenger.core.common.model.AccountFile
import app.elsalor.messenger.core.common.model.AccountFileType
import app.elsalor.messenger.core.common.model.AccountFilesState
import app.elsalor.messenger.core.common.model.AccountSession
import app.elsalor.messenger.core.common.model.DeletionCredential
import app.elsalor.messenger.core.designsystem.component.ElsalorButton
import app.elsalor.messenger.core.designsystem.component.ElsalorButtonVariant
import app.elsalor.messenger.core.designsystem.component.ElsalorFilterPill
import app.elsalor.messenger.core.designsystem.component.ElsalorTopBar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

private typealias Lambdas = ComposableSingletonsAccountManagementScreensKt

/** "Today, 14:05", "Yesterday, 09:12" or a short date and time, in the given zone. */
@Composable
internal fun lastSeenText(epochMillis: Long, zone: ZoneId = ZoneId.systemDefault(), today: LocalDate = LocalDate.now(zone)): String {
    // Converting to a zoned date-time lets the calendar date decide the wording, not the hours
    // elapsed: seen at 23:50 and viewed at 00:10 the next day gives "Yesterday, 23:50".
    val time = Instant.ofEpochMilli(epochMillis).atZone(zone)
    // The SHORT localized style follows the device locale, so the same instant may read "14:05" or
    // "2:05 PM".
    val clock = time.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
    // Only today and the day before get the relative wording; any other date, a future one
    // included, falls through to the short date and time.
    return when (time.toLocalDate()) {
        // today defaults to the current date in the same zone as the timestamp, so both sides of
        // the comparison use one calendar.
        today -> stringResource(R.string.management_today) + ", " + clock
        today.minusDays(1) -> stringResource(R.string.management_yesterday) + ", " + clock
        else -> time.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT))
    }
}

/**
 * Signed-in devices. The current one is listed first and cannot be ended here; another one, or
 * all others at once (id null), end after a confirmation.
 */
@Composable
fun AccountSessionsScreen(
    sessions: List<AccountSession>?,
    loading: Boolean,
    error: Boolean,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRevoke: suspend (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This scope is cancelled when the screen leaves composition, which also cancels a revoke
    // still in flight.
    val scope = rememberCoroutineScope()
    // The session to end; the empty string stands for "all other sessions".
    var confirm by remember { mutableStateOf<String?>(null) }
    // Set when onRevoke throws; it shows the same error row as the error parameter and is cleared
    // when the next revoke is confirmed.
    var failed by remember { mutableStateOf(false) }
    // Keyed on Unit, so the refresh runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { onRefresh() }
    // Descending on a Boolean puts current sessions first (true after false ascending), then
    // newest lastSeenAt first. A null list becomes empty here, but the empty message below checks
    // the raw value, so nothing is claimed before the first load.
    val sorted = sessions.orEmpty().sortedWith(compareByDescending<AccountSession> { it.current }.thenByDescending { it.lastSeenAt })
    Column(modifier.fillMaxSize()) {
        ElsalorTopBar(
            title = stringResource(R.string.management_sessions),
            navigationIcon = { IconButton(onClick = onBack, content = Lambdas.backIcon) },
            actions = { IconButton(onClick = onRefresh, enabled = !loading, content = Lambdas.refreshSessionsIcon) },
        )
        // The progress bar sits outside the list, so the rows stay in place while it shows.
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // weight(1f) gives the list all the height left under the top bar and progress bar.
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (error || failed) item { Text(stringResource(R.string.account_request_error), Modifier.padding(horizontal = 24.dp), color = MaterialTheme.colorScheme.error) }
            if (sessions != null && sorted.isEmpty()) item(content = Lambdas.noSessionsItem)
            // Only the first session flagged current gets this card, and it has no end button.
            sorted.firstOrNull { it.current }?.let { current ->
                item {
                    SettingsSectionLabel(stringResource(R.string.management_current_session))
                    SettingsTileCard {
                        SettingsTileRow(title = current.agent, subtitle = stringResource(R.string.account_this_device), value = stringResource(R.string.management_current))
                    }
                }
            }
            // filterNot keeps the sorted order, so other sessions stay newest first.
            val others = sorted.filterNot { it.current }
            if (others.isNotEmpty()) {
                item {
                    SettingsSectionLabel(stringResource(R.string.management_other))
                    SettingsTileCard {
                        // A divider goes before every row except the first, so the card has none
                        // at its top or bottom edge.
                        others.forEachIndexed { index, session ->
                            if (index > 0) SettingsTileDivider(16.dp)
                            // The end icon only records this session's id; nothing is revoked
                            // until the dialog is confirmed.
                            SettingsTileRow(
                                title = session.agent,
                                subtitle = stringResource(R.string.management_last_seen) + " " + lastSeenText(session.lastSeenAt),
                                trailing = {
                                    IconButton(onClick = { confirm = session.id }, enabled = !loading, content = Lambdas.endSessionIcon)
                                },
                            )
                        }
                    }
                }
                // The bulk button is shown only when at least one other session exists.
                item {
                    ElsalorButton(
                        text = stringResource(R.string.management_revoke_others),
                        onClick = { confirm = "" },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        variant = ElsalorButtonVariant.Destructive,
                        enabled = !loading,
                    )
                }
            }
        }
    }
    // The dialog is shown while confirm is non-null; its body uses the "all others" wording for
    // the empty-string marker.
    confirm?.let { id ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            icon = Lambdas.logoutDialogIcon,
            title = { Text(stringResource(R.string.management_confirm_logout)) },
            text = { Text(stringResource(if (id.isEmpty()) R.string.management_confirm_others else R.string.management_confirm_session)) },
            confirmButton = {
                TextButton(onClick = {
                    confirm = null
                    failed = false
                    scope.launch {
                        // ifEmpty turns the empty marker back into null for onRevoke. Cancellation
                        // is rethrown so the scope can stop the coroutine, and any other exception
                        // sets failed. confirm was cleared before the launch, so the dialog closes
                        // at once.
                        try { onRevoke(id.ifEmpty { null }) } catch (cause: CancellationException) { throw cause } catch (_: Exception) { failed = true }
                    }
                }) { Text(stringResource(R.string.management_logout), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text(stringResource(R.string.account_cancel)) } },
        )
    }
}

/**
 * Files sent in the account's chats, filtered by type; the next page loads when the end of the
 * list comes into view. Media with a URL previews; everything else opens.
 */
@Composable
fun AccountFilesScreen(
    state: AccountFilesState,
    chatNames: Map<String, String>,
    onBack: () -> Unit,
    onType: (AccountFileType) -> Unit,
    onLoadMore: () -> Unit,
    onOpen: (AccountFile) -> Unit,
    modifier: Modifier = Modifier,
    onPreview: ((AccountFile) -> Unit)? = null,
) {
    val listState = rememberLazyListState()
    // derivedStateOf reads layout info on every scroll but recomposes only when the Boolean flips.
    // The index check counts every list item, including the empty message and the trailing retry
    // or "more" row, so atEnd means that last row is visible; an empty list gives null == -1,
    // which is false.
    val atEnd by remember { derivedStateOf { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == listState.layoutInfo.totalItemsCount - 1 } }
    // Including items.size reruns the effect after a page arrives, so if the end is still in view
    // the next page is requested straight away.
    LaunchedEffect(atEnd, state.hasMore, state.loading, state.items.size) {
        // While a request is loading or has failed, nothing is requested automatically; the retry
        // row handles the failure case.
        if (atEnd && state.hasMore && !state.loading && !state.error) onLoadMore()
    }
    // Filter pills follow the declaration order of AccountFileType.
    val types = AccountFileType.entries
    Column(modifier.fillMaxSize()) {
        ElsalorTopBar(
            title = stringResource(R.string.management_files),
            navigationIcon = { IconButton(onClick = onBack, content = Lambdas.backIcon) },
        )
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(types.size, itemContent = accountFilesTypeItemContent(types, state, onType))
        }
        if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.weight(1f), state = listState, contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The empty message appears only after a finished load that returned nothing and did
            // not fail, so it does not flash while a page is loading.
            if (!state.loading && !state.error && state.items.isEmpty()) item(content = Lambdas.noFilesItem)
            // Item keys and content types are built from each file's id and type.
            items(
                state.items.size,
                key = AccountFileKey({ it.id }, state.items),
                contentType = AccountFileContentType({ it.type }, state.items),
                itemContent = accountFilesItemContent(state.items, onPreview, onOpen, chatNames),
            )
            // After a failure the retry row takes the place of the "more" button.
            if (state.error) {
                item {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.account_request_error), Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                        // With no items the first page failed, so the current type is selected
                        // again through onType; otherwise only the next page is requested.
                        IconButton(onClick = { if (state.items.isEmpty()) onType(state.type) else onLoadMore() }, content = Lambdas.retryFilesIcon)
                    }
                }
            } else if (state.hasMore && !state.loading) {
                // This button uses the same conditions as the automatic trigger, and as the last
                // item, scrolling it into view also fires the effect.
                item { TextButton(onClick = onLoadMore, modifier = Modifier.padding(horizontal = 16.dp)) { Text(stringResource(R.string.management_more)) } }
            }
        }
    }
}

/**
 * Deleting the account: groups the user owns get a new owner first, then the user proves who they
 * are (password, or Google when the account has none) and types DELETE.
 */
@Composable
fun AccountDeletionScreen(
    load: suspend () -> AccountDeletion,
    delete: suspend (DeletionCredential, Map<String, String>) -> AccountDeletionResult,
    googleCredential: suspend () -> String?,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // The remaining holders are MutableState objects rather than delegates because they are handed
    // to accountDeletionCredentialCheck and accountDeletionRequest, which receive the holders
    // themselves.
    val preparation = remember { mutableStateOf<AccountDeletion?>(null) }
    // Maps a group id to the member id chosen as its new owner; picking again for the same group
    // replaces the entry, because + overwrites the key.
    val transfers = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val password = remember { mutableStateOf("") }
    val googleToken = remember { mutableStateOf<String?>(null) }
    val googleAt = remember { mutableStateOf<Long?>(null) }
    val error = remember { mutableStateOf<AccountDeletionResult?>(null) }
    // false shows the transfer page and true shows the identity page; both pages use the same
    // preparation.
    val authPage = remember { mutableStateOf(false) }
    val confirmation = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    var loadFailed by remember { mutableStateOf(false) }
    // Incrementing attempt restarts the LaunchedEffect below, which is how the retry button loads
    // again.
    var attempt by remember { mutableStateOf(0) }
    LaunchedEffect(attempt) {
        // Cleared first, so a retry hides the retry button and shows the progress bar while load
        // runs.
        loadFailed = false
        try { preparation.value = load() } catch (cause: CancellationException) { throw cause } catch (_: Exception) { loadFailed = true }
    }
    // On the identity page, system back returns to the transfer page instead of leaving. It is
    // disabled while a request runs and on the transfer page, where back goes to the normal
    // handler.
    BackHandler(enabled = authPage.value && !busy.value) { authPage.value = false }
    val prepared = preparation.value
    // Groups without members get no owner picker, since there is no one to choose.
    val owned = prepared?.groups.orEmpty().filter { it.members.isNotEmpty() }
    Column(modifier.fillMaxSize()) {
        // The back arrow follows the same rule as BackHandler: step back from the identity page,
        // otherwise leave. It is disabled while busy.
        ElsalorTopBar(
            title = stringResource(R.string.management_delete),
            navigationIcon = { IconButton(onClick = { if (authPage.value) authPage.value = false else onBack() }, enabled = !busy.value, content = Lambdas.backIcon) },
        )
        // The bar shows while a request runs, or while the first load has neither succeeded nor
        // failed.
        if (busy.value || (prepared == null && !loadFailed)) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { Text(stringResource(R.string.management_irreversible), color = MaterialTheme.colorScheme.error) }
            // The error row appears above both pages; Failure, and any result without its own
            // text, shows the generic request error.
            error.value?.let { result ->
                item {
                    Text(
                        stringResource(
                            when (result) {
                                AccountDeletionResult.WrongCredential -> R.string.management_wrong_credential
                                AccountDeletionResult.RateLimited -> R.string.management_rate_limited
                                AccountDeletionResult.TransferRequired -> R.string.management_transfer_changed
                                else -> R.string.account_request_error
                            },
                        ),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
            // A failed load shows only the retry button, whichever page was active.
            if (loadFailed) {
                item { TextButton(onClick = { attempt++ }) { Text(stringResource(R.string.account_retry)) } }
            } else if (prepared != null && !authPage.value) {
                if (owned.isNotEmpty()) item { SettingsSectionLabel(stringResource(R.string.management_transfer)) }
                owned.forEach { group ->
                    item(key = group.id) {
                        SettingsTileCard {
                            SettingsTileRow(title = group.name, subtitle = stringResource(R.string.management_choose_owner))
                            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                items(group.members.size) { index ->
                                    val member = group.members[index]
                                    // A pill is selected when the map holds this member for the
                                    // group; tapping records the member as the group's new owner.
                                    ElsalorFilterPill(member.name, transfers.value[group.id] == member.id, { transfers.value = transfers.value + (group.id to member.id) })
                                }
                            }
                        }
                    }
                }
                item {
                    // Continue is enabled only when prepared.canTransfer accepts the current
                    // choices, and it clears any earlier error before switching pages.
                    ElsalorButton(
                        text = stringResource(R.string.management_continue),
                        onClick = { error.value = null; authPage.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = prepared.canTransfer(transfers.value),
                    )
                }
            } else if (prepared != null) {
                item { SettingsSectionLabel(stringResource(R.string.management_identity)) }
                // hasPassword decides the proof: a password field for accounts that have one,
                // otherwise a Google sign-in.
                if (prepared.hasPassword) {
                    item {
                        // Editing the password clears the error, so a stale wrong-credential
                        // message goes away as soon as the user types.
                        OutlinedTextField(
                            value = password.value,
                            onValueChange = { password.value = it; error.value = null },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.management_password)) },
                            singleLine = true,
                            enabled = !busy.value,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        )
                    }
                } else {
                    item {
                        // Once a token is held, the Google button is replaced by a confirmation
                        // line.
                        if (googleToken.value != null) {
                            Text(stringResource(R.string.management_google_confirmed), color = MaterialTheme.colorScheme.primary)
                        } else {
                            // busy is set before the coroutine starts, so the button disables
                            // within the same frame as the tap.
                            ElsalorButton(
                                text = stringResource(R.string.management_google),
                                onClick = {
                                    busy.value = true
                                    error.value = null
                                    scope.launch { accountDeletionCredentialCheck(googleCredential, googleToken, googleAt, password, error, busy) }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                variant = ElsalorButtonVariant.Secondary,
                                enabled = !busy.value,
                            )
                        }
                    }
                }
                item {
                    OutlinedTextField(
                        value = confirmation.value,
                        onValueChange = { confirmation.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.management_type_delete)) },
                        singleLine = true,
                        enabled = !busy.value,
                    )
                }
                item {
                    // Recomputed on each recomposition from the current password and token, so it
                    // is null while the password is blank or no token has been obtained yet.
                    val credential = deletionCredential(prepared.hasPassword, password.value, googleToken.value)
                    // Enabling needs no request in flight, a credential, and the trimmed text
                    // equal to DELETE exactly: " DELETE " passes, but "delete" does not.
                    ElsalorButton(
                        text = stringResource(R.string.management_confirm),
                        onClick = {
                            if (credential != null) {
                                // busy and error are set on the main thread before the launch, so
                                // the button locks and the old message clears before the request
                                // starts.
                                busy.value = true
                                error.value = null
                                scope.launch {
                                    accountDeletionRequest(delete, credential, load, transfers, password, googleToken, error, preparation, authPage, confirmation, busy)
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        variant = ElsalorButtonVariant.Destructive,
                        enabled = !busy.value && credential != null && confirmation.value.trim() == "DELETE",
                        loading = busy.value,
                    )
                }
            }
        }
    }
}

/** The password when the account has one (non-blank), otherwise the Google token once obtained. */
internal fun deletionCredential(hasPassword: Boolean, password: String, googleToken: String?): DeletionCredential? = when {
    // A blank password such as "   " gives null and keeps the confirm button disabled. A non-blank
    // password is passed on untrimmed, and the Google branch ignores the password.
    hasPassword -> password.takeIf { it.isNotBlank() }?.let { DeletionCredential.Password(it) }
    else -> googleToken?.let { DeletionCredential.Google(it) }
}
