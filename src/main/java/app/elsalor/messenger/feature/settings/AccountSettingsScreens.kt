/*
 * Renders three account settings screens as Compose UI: contacts with a people search, the privacy
 * policy page, and the blocked list. All data comes in through AccountSettingsUiState, and all
 * actions go out through callbacks. Suspend callbacks run in a scope remembered per screen. Their
 * failures set a local error flag, while cancellation is rethrown so a cancelled job is never
 * reported. The privacy screen moves between itself and its blocked and time-zone sub-pages with a
 * saveable page string and a BackHandler. Quiet-hours input passes through quietHoursChange, which
 * yields null whenever constructing QuietHours throws, so invalid times or zones never reach
 * onChange.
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.core.common.model.AccountAudience
import app.elsalor.messenger.core.common.model.AccountAudienceField
import app.elsalor.messenger.core.common.model.AccountPerson
import app.elsalor.messenger.core.common.model.AccountPolicy
import app.elsalor.messenger.core.common.model.AccountPolicyChange
import app.elsalor.messenger.core.common.model.AccountToggle
import app.elsalor.messenger.core.common.model.QuietHours
import app.elsalor.messenger.core.designsystem.component.ElsalorButton
import app.elsalor.messenger.core.designsystem.component.ElsalorFilterPill
import app.elsalor.messenger.core.designsystem.component.ElsalorTopBar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.ZoneId

/**
 * My contacts with a people search: results can be added, contacts opened in a chat or removed
 * after a confirmation.
 */
@Composable
fun AccountPeopleScreen(
    state: AccountSettingsUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    search: suspend (String) -> List<AccountPerson>,
    onAdd: (String) -> Unit,
    onRemove: suspend (String) -> Unit,
    openChat: suspend (AccountPerson) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Launched removals belong to this composition and are cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    // Only the query survives recreation. Results and the searching flag restart empty, and the
    // query-keyed effect below fetches again.
    var query by rememberSaveable { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<AccountPerson>()) }
    var searching by remember { mutableStateOf(false) }
    // These three are kept as MutableState objects, not delegated vars, because the item content
    // builders receive them and can read and write them.
    val opening = remember { mutableStateOf(false) }
    val actionError = remember { mutableStateOf(false) }
    val confirmation = remember { mutableStateOf<AccountPerson?>(null) }
    // Keyed on Unit, so contacts refresh once each time the screen enters composition.
    LaunchedEffect(Unit) { onRefresh() }
    // Debounced like the address book search: two characters after an optional "@".
    LaunchedEffect(query) {
        // Clearing first means results from an older query are never shown beside a newer one.
        results = emptyList()
        // The length check ignores one leading "@". For example, " @jo " trims to "@jo" and strips
        // to "jo", length 2, so it searches. "@j" gives length 1 and does not. Search itself
        // receives the trimmed text with the "@" kept.
        searching = query.trim().removePrefix("@").length >= 2
        if (searching) {
            try {
                delay(300)
                results = search(query.trim())
            } catch (error: CancellationException) {
                // Cancellation comes from a newer query or from leaving the screen, so it must not
                // set actionError.
                throw error
            } catch (_: Exception) {
                // Any other failure shows the denied item. Typing again clears the flag in
                // onValueChange.
                actionError.value = true
            } finally {
                // Runs on success, failure and cancellation alike, so the progress bar cannot stay
                // on after the coroutine ends.
                searching = false
            }
        }
    }
    // A null list means not loaded yet. orEmpty lets the list code run, and the empty-state item
    // below only appears when the list is loaded and empty.
    val contacts = state.contacts.orEmpty()
    Column(modifier.fillMaxSize()) {
        ElsalorTopBar(
            title = stringResource(R.string.account_people),
            navigationIcon = { IconButton(onClick = onBack, content = accountBackIcon) },
            actions = { IconButton(onClick = onRefresh, enabled = !state.contactsLoading, content = accountRetryIcon) },
        )
        // One bar covers three sources: the contacts load, a pending search and a chat being
        // opened.
        if (state.contactsLoading || searching || opening.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it; actionError.value = false },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    singleLine = true,
                    placeholder = accountSearchPlaceholder,
                    leadingIcon = accountSearchIcon,
                )
            }
            if (state.contactsError) item { Text(stringResource(R.string.account_request_error), Modifier.padding(horizontal = 24.dp), color = MaterialTheme.colorScheme.error) }
            if (actionError.value) item(content = accountOpenDeniedItem)
            if (results.isNotEmpty()) {
                item(content = AddressBookScreenSingletons.searchResultsLabel)
                // The "search:" and "contact:" prefixes keep keys unique when the same person is
                // both a result and a contact, since LazyColumn rejects duplicate keys.
                items(results.size, key = { "search:${results[it].id}" }) { index -> AccountPeopleAddItemContent(results, state, onAdd)(this, index) }
            } else if (query.trim().removePrefix("@").length >= 2 && !searching) {
                item(content = accountNoResultsItem)
            }
            item(content = accountMyContactsLabelItem)
            // Loaded-and-empty only. A null list shows neither the empty item nor any rows.
            if (state.contacts != null && contacts.isEmpty()) item(content = accountContactsEmptyItem)
            items(
                contacts.size,
                key = { "contact:${contacts[it].id}" }) { index -> AccountPeopleItemContent(contacts, scope, openChat, opening, actionError, state, confirmation)(this, index) }
        }
    }
    // The dialog shows while a person is pending confirmation. Dismissing it or pressing cancel
    // just clears that person.
    confirmation.value?.let { person ->
        AlertDialog(
            onDismissRequest = { confirmation.value = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmation.value = null
                    scope.launch {
                        // The person is captured by let, so the id stays available after
                        // confirmation is cleared. Clearing it first closes the dialog before the
                        // removal runs.
                        try { onRemove(person.id) } catch (error: CancellationException) { throw error } catch (_: Exception) { actionError.value = true }
                    }
                }, content = { accountRemoveContactLabel() })
            },
            dismissButton = { TextButton(onClick = { confirmation.value = null }, content = accountRemoveCancelButtonContent) },
            title = accountRemoveContactLabel,
            text = { Text(person.name + " · @" + person.username) },
        )
    }
}

/**
 * Builds the quiet-hours change from the form, or null when a time is not HH:mm (24-hour, zero
 * padded) or the zone is unknown, so nothing invalid is sent.
 */
internal fun quietHoursChange(enabled: Boolean, from: String, until: String, timeZone: String): AccountPolicyChange.Quiet? =
    runCatching { AccountPolicyChange.Quiet(QuietHours(enabled, from.trim(), until.trim(), timeZone)) }.getOrNull()

/** Every zone id, sorted, that contains all words of the query (underscores read as spaces). */
internal fun matchingTimeZones(query: String): List<String> {
    // Splits on whitespace and drops empty pieces. A blank query gives no words, and all() on an
    // empty list is true, so every zone matches.
    val words = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // The list is sorted on every call. TimeZonePicker caches the result per query with
    // remember(query).
    return ZoneId.getAvailableZoneIds().sorted().filter { id ->
        val name = id.replace('_', ' ').lowercase()
        // Each word is a substring test, so word order does not matter. For example, "york new"
        // matches "America/New_York", read as "america/new york".
        words.all { name.contains(it) }
    }
}

/**
 * Privacy: who sees online and last seen, read receipts, who may write and invite, quiet hours with
 * their time zone, the blocked list (shown in place) and the way to account deletion.
 */
@Composable
fun AccountPrivacyScreen(
    state: AccountSettingsUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onChange: suspend (AccountPolicyChange) -> Unit,
    onUnblock: suspend (String) -> Unit,
    onOpenAccountDeletion: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Holds "privacy", "blocked" or "timezone". Any other value falls through to the privacy
    // branch.
    var page by rememberSaveable { mutableStateOf("privacy") }
    var failed by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { onRefresh() }
    // Every policy edit goes through this helper. It resets failed, then marks it only if this
    // onChange call throws with something other than cancellation.
    fun change(change: AccountPolicyChange) {
        failed = false
        scope.launch {
            try { onChange(change) } catch (error: CancellationException) { throw error } catch (_: Exception) { failed = true }
        }
    }
    // On a sub-page, system back returns to the privacy page. On the privacy page the handler is
    // off, so back leaves the screen as usual.
    BackHandler(enabled = page != "privacy") { page = "privacy" }
    // The zone pick combines the stored policy's from/until (or a default QuietHours when no
    // policy is loaded) with the new zone. Times typed but not saved in QuietHoursCard are not
    // included, because that card leaves composition when the page switches.
    when (page) {
        "blocked" -> BlockedUsersScreen(state, onBack = { page = "privacy" }, onUnblock = onUnblock, modifier = modifier)
        "timezone" -> TimeZonePicker(
            onPick = { zone ->
                page = "privacy"
                val quiet = state.policy?.quietHours ?: QuietHours()
                quietHoursChange(quiet.enabled, quiet.from, quiet.until, zone)?.let(::change)
            },
            onCancel = { page = "privacy" },
            modifier = modifier,
        )
        else -> Column(modifier.fillMaxSize()) {
            ElsalorTopBar(
                title = stringResource(R.string.account_privacy),
                navigationIcon = { IconButton(onClick = onBack, content = accountBackIcon) },
            )
            // Loading does not hide the current policy. The controls below stay visible but
            // disabled until it finishes.
            if (state.policyLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            val policy = state.policy
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // One row reports both a load error and a failed change. Its retry refreshes the
                // policy.
                if (state.policyError || failed) {
                    item {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.account_request_error), Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                            IconButton(onClick = onRefresh, content = accountRetryIcon)
                        }
                    }
                }
                // The visibility, content and quiet-hours sections need a loaded policy. The
                // blocked and deletion rows further down are always present.
                if (policy != null) {
                    item {
                        SettingsSectionLabel(stringResource(R.string.account_visibility))
                        SettingsTileCard {
                            // Dividers go only between rows (index > 0), so four toggles get three
                            // dividers.
                            listOf(
                                AccountToggle.ShowOnline to R.string.account_online,
                                AccountToggle.ShowLastSeen to R.string.account_last_seen,
                                AccountToggle.ReadReceipts to R.string.account_read_receipts,
                                AccountToggle.ContactDiscovery to R.string.contacts_discovery,
                            ).forEachIndexed { index, (toggle, label) ->
                                if (index > 0) SettingsTileDivider(16.dp)
                                PolicySwitchRow(stringResource(label), policy, toggle, !state.policyLoading, ::change)
                            }
                        }
                    }
                    item {
                        SettingsSectionLabel(stringResource(R.string.account_content))
                        SettingsTileCard {
                            // Both rows send the same Audience change and differ only in the field
                            // they target.
                            AudienceRow(stringResource(R.string.account_writers), policy.writers, !state.policyLoading) { change(AccountPolicyChange.Audience(AccountAudienceField.Writers, it)) }
                            SettingsTileDivider(16.dp)
                            AudienceRow(stringResource(R.string.account_invites), policy.invites, !state.policyLoading) { change(AccountPolicyChange.Audience(AccountAudienceField.Invites, it)) }
                        }
                    }
                    item {
                        SettingsSectionLabel(stringResource(R.string.account_quiet))
                        // The card only requests the zone page. The new zone comes back through
                        // TimeZonePicker's onPick above.
                        QuietHoursCard(policy.quietHours, enabled = !state.policyLoading, onTimeZone = { page = "timezone" }, onSave = ::change)
                    }
                }
                item {
                    SettingsTileCard {
                        SettingsTileRow(
                            title = stringResource(R.string.account_blocked),
                            value = state.blocked?.size?.toString(),
                            onClick = { page = "blocked" },
                            showChevron = true,
                        )
                        SettingsTileDivider(16.dp)
                        SettingsTileRow(
                            title = stringResource(R.string.management_delete),
                            titleColor = MaterialTheme.colorScheme.error,
                            onClick = onOpenAccountDeletion,
                            showChevron = true,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows one policy toggle. The Switch is driven by policy.enabled(toggle), so it flips only when
 * an updated policy arrives in state, not at the tap itself. Each tap emits a Toggle change with
 * the requested value.
 */
@Composable
private fun PolicySwitchRow(title: String, policy: AccountPolicy, toggle: AccountToggle, enabled: Boolean, onChange: (AccountPolicyChange) -> Unit) {
    SettingsTileRow(
        title = title,
        trailing = {
            Switch(
                checked = policy.enabled(toggle),
                onCheckedChange = { onChange(AccountPolicyChange.Toggle(toggle, it)) },
                enabled = enabled,
            )
        },
    )
}

/**
 * Offers three audience pills for one field. A tap is ignored while disabled or when it would pick
 * the audience already set, so no redundant change is sent.
 */
@Composable
private fun AudienceRow(title: String, value: AccountAudience, enabled: Boolean, onPick: (AccountAudience) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        SettingsTileRow(title = title)
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(
                AccountAudience.Everyone to R.string.account_everyone,
                AccountAudience.Contacts to R.string.account_contact_audience,
                AccountAudience.Nobody to R.string.account_nobody,
            ).forEach { (audience, label) ->
                ElsalorFilterPill(stringResource(label), value == audience, { if (enabled && audience != value) onPick(audience) })
            }
        }
    }
}

@Composable
private fun QuietHoursCard(quiet: QuietHours, enabled: Boolean, onTimeZone: () -> Unit, onSave: (AccountPolicyChange) -> Unit) {
    // The drafts are keyed on quiet, so a new stored value, for example after a save, replaces
    // whatever was typed.
    var from by remember(quiet) { mutableStateOf(quiet.from) }
    var until by remember(quiet) { mutableStateOf(quiet.until) }
    // Recomputed from the drafts on every recomposition. Null marks both fields as errors, shows
    // the invalid hint and disables save.
    val change = quietHoursChange(quiet.enabled, from, until, quiet.timeZone)
    SettingsTileCard {
        SettingsTileRow(
            title = stringResource(R.string.account_quiet),
            trailing = {
                Switch(
                    checked = quiet.enabled,
                    onCheckedChange = { checked -> quietHoursChange(checked, quiet.from, quiet.until, quiet.timeZone)?.let(onSave) },
                    enabled = enabled,
                )
            },
        )
        SettingsTileDivider(16.dp)
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // take(5) caps input at the "HH:mm" length; "22:305" becomes "22:30".
            OutlinedTextField(from, { from = it.take(5) }, Modifier.weight(1f), label = accountFromLabel, singleLine = true, enabled = enabled, isError = change == null)
            OutlinedTextField(until, { until = it.take(5) }, Modifier.weight(1f), label = accountUntilLabel, singleLine = true, enabled = enabled, isError = change == null)
        }
        if (change == null) {
            Text(stringResource(R.string.account_quiet_invalid), Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // Underscores are shown as spaces: "America/New_York" reads "America/New York".
        SettingsTileRow(title = stringResource(R.string.account_timezone), value = quiet.timeZone.replace('_', ' '), onClick = onTimeZone, enabled = enabled, trailing = accountNavigateNextIcon)
        ElsalorButton(
            text = stringResource(R.string.account_save),
            onClick = { change?.let(onSave) },
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            enabled = enabled && change != null && (from != quiet.from || until != quiet.until),
        )
    }
}

/** Zone search for quiet hours; the device's zone is one tap away. */
@Composable
private fun TimeZonePicker(onPick: (String) -> Unit, onCancel: () -> Unit, modifier: Modifier = Modifier) {
    val zone = remember { mutableStateOf("") }
    // searchZone starts true, so the effect below does nothing at first. It calls onPick once it
    // turns false with a non-empty zone.
    val searchZone = remember { mutableStateOf(true) }
    var query by rememberSaveable { mutableStateOf("") }
    // Recomputed only when the query changes. A blank query lists every zone.
    val zones = remember(query) { matchingTimeZones(query) }
    // QuietHoursItemContent stores the tapped zone and ends the search.
    LaunchedEffect(searchZone.value) { if (!searchZone.value && zone.value.isNotEmpty()) onPick(zone.value) }
    Column(modifier.fillMaxSize()) {
        ElsalorTopBar(
            title = stringResource(R.string.account_timezone),
            navigationIcon = { IconButton(onClick = onCancel, content = accountBackIcon) },
        )
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp), singleLine = true, label = accountSearchTimezoneLabel)
        Row(Modifier.padding(horizontal = 8.dp)) {
            // The device zone goes straight to onPick, bypassing the search list.
            TextButton(onClick = { onPick(ZoneId.systemDefault().id) }, content = accountDeviceTimezoneButtonContent)
            TextButton(onClick = onCancel, content = accountTimezoneCancelButtonContent)
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 8.dp)) {
            if (zones.isEmpty()) item(content = accountTimezoneNoResultsItem)
            items(
                zones.size,
                key = QuietHoursItemKeyAt({ it }, zones),
                contentType = QuietHoursContentTypeAt(QuietHoursNullFn, zones)) { index -> QuietHoursItemContent(zones, zone, searchZone)(this, index) }
        }
    }
}

/** Blocked people; unblocking asks first. */
@Composable
fun BlockedUsersScreen(
    state: AccountSettingsUiState,
    onBack: () -> Unit,
    onUnblock: suspend (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    val confirmation = remember { mutableStateOf<AccountPerson?>(null) }
    var failed by remember { mutableStateOf(false) }
    // A null list means not loaded. The empty-state item appears only for a loaded, empty list.
    val blocked = state.blocked.orEmpty()
    Column(modifier.fillMaxSize()) {
        ElsalorTopBar(
            title = stringResource(R.string.account_blocked),
            navigationIcon = { IconButton(onClick = onBack, content = accountBackIcon) },
        )
        if (state.blockedLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The error text covers both a load error and a failed unblock. The failed flag is
            // reset each time a new unblock is confirmed.
            if (state.blockedError || failed) item { Text(stringResource(R.string.account_request_error), Modifier.padding(horizontal = 24.dp), color = MaterialTheme.colorScheme.error) }
            if (state.blocked != null && blocked.isEmpty()) item(content = accountBlockedEmptyItem)
            items(
                blocked.size,
                key = AccountPrivacyItemKeyAt({ it.id }, blocked),
                contentType = AccountPrivacyContentTypeAt(AccountPrivacyNullFn, blocked)) { index -> AccountPrivacyItemContent(blocked, state, confirmation)(this, index) }
        }
    }
    // Confirming closes the dialog before the unblock runs, and the captured person keeps its id
    // for the call.
    confirmation.value?.let { person ->
        AlertDialog(
            onDismissRequest = { confirmation.value = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmation.value = null
                    failed = false
                    scope.launch {
                        // Cancellation is rethrown. Any other failure brings back the error text
                        // above the list.
                        try { onUnblock(person.id) } catch (error: CancellationException) { throw error } catch (_: Exception) { failed = true }
                    }
                }) { Text(stringResource(R.string.account_unblock)) }
            },
            dismissButton = { TextButton(onClick = { confirmation.value = null }, content = accountTimezoneCancelButtonContent) },
            title = { Text(stringResource(R.string.account_unblock)) },
            text = { Text(person.name + " · @" + person.username) },
        )
    }
}
