/*
 * Shows a dialog for listing, adding and removing comment bans, with all loading and saving done
 * through suspend callbacks passed in by the caller. ChannelCommentBansSheet wraps
 * ChannelCommentBansContent in GroupManagementDialog and adapts its nullable end date to the
 * String-typed ban callback. The content switches between a list mode and an editing form. List
 * mode loads bans once on entry and unbans after a confirmation dialog. The form picks a user
 * through a debounced search, then takes a reason and a duration and submits. A shared busy flag
 * disables controls while a ban or unban call runs, and each success edits the local list in place
 * rather than reloading it.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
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
import app.elsalor.messenger.core.common.model.ChannelCommentBan
import app.elsalor.messenger.core.common.model.UserSearchResult
import app.elsalor.messenger.core.designsystem.component.ElsalorOutlinedTextField
import java.time.LocalDate
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

// Management dialog whose content lists and edits channel comment bans.
@Composable
fun ChannelCommentBansSheet(
    onDismiss: () -> Unit,
    onGetBans: suspend () -> List<ChannelCommentBan>,
    onSearchUsers: suspend (String) -> List<UserSearchResult>,
    onBanUser: suspend (targetUserId: String, reason: String, timeoutDurationId: String) -> ChannelCommentBan,
    onUnbanUser: suspend (userId: String) -> Unit,
    initialUser: ChannelCommentBanPrefill? = null
) {
    // The same onDismiss goes to the dialog and to the content, so closing from either side
    // reaches the caller's one callback.
    GroupManagementDialog(onDismiss = onDismiss) {
        // initialUser is passed by position as the last argument; a non-null value makes the
        // content open directly in the editing form with that user already picked.
        ChannelCommentBansContent(
            onDismiss = onDismiss,
            onGetBans = onGetBans,
            onSearchUsers = onSearchUsers,
            // The content passes null for a ban without an end date.
            onBanUser = { userId, reason, until -> onBanUser(userId, reason, until.orEmpty()) },
            onUnbanUser = onUnbanUser,
            initialUser
        )
    }
}

/**
 * Holds all screen state itself and reports outward only through the callbacks; onBanUser receives
 * the end date as an ISO year-month-day string, or null for a ban without end.
 */
@Composable
fun ChannelCommentBansContent(
    onDismiss: () -> Unit,
    onGetBans: suspend () -> List<ChannelCommentBan>,
    onSearchUsers: suspend (String) -> List<UserSearchResult>,
    onBanUser: suspend (String, String, String?) -> ChannelCommentBan,
    onUnbanUser: suspend (String) -> Unit,
    initialUser: ChannelCommentBanPrefill? = null,
) {
    // Every call is launched in this scope, which is cancelled when the content leaves
    // composition; that is why each catch rethrows CancellationException instead of showing it as
    // an error.
    val scope = rememberCoroutineScope()
    // The list, loading flags, errors and search results use plain remember and are lost on
    // recreation, while the form fields below use rememberSaveable; after recreation the entry
    // effect fetches the list again.
    var bans by remember { mutableStateOf(emptyList<ChannelCommentBan>()) }
    var loading by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var actionError by remember { mutableStateOf<String?>(null) }
    // Starts in the form when a prefill exists, otherwise in the list.
    var editing by rememberSaveable { mutableStateOf(initialUser != null) }
    var userId by rememberSaveable { mutableStateOf(initialUser?.userId) }
    var username by rememberSaveable { mutableStateOf(initialUser?.username) }
    var displayName by rememberSaveable { mutableStateOf(initialUser?.displayName) }
    var avatar by rememberSaveable { mutableStateOf(initialUser?.avatarUrl) }
    var query by rememberSaveable { mutableStateOf("") }
    var reason by rememberSaveable { mutableStateOf("") }
    // Takes one of three values: 7, null or -1, matching the radio options below; 7 is also the
    // reset value used by every form reset.
    var days by rememberSaveable { mutableStateOf<Int?>(7) }
    var customDate by rememberSaveable { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<UserSearchResult>()) }
    var searching by remember { mutableStateOf(false) }
    var discardConfirm by remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf<ChannelCommentBan?>(null) }
    // Compares the form against its reset values, so switching the duration to null alone makes it
    // dirty, while typed search text and results do not count.
    val dirty = userId != null || reason.isNotBlank() || days != 7 || customDate.isNotBlank()
    // Both strings are read here because stringResource can only run during composition, not
    // inside the click lambdas and coroutines that use them.
    val genericError = stringResource(R.string.group_manage_save_error)
    val dateError = stringResource(R.string.group_manage_ban_date_error)

    // Checks in order: a running call blocks leaving, a dirty form asks for confirmation, a clean
    // form goes back to the list, and only list mode dismisses the dialog.
    fun back() {
        if (busy) return
        if (editing) {
            if (dirty) {
                discardConfirm = true
                return
            }
            // The same field reset appears in the new-ban button, after a successful submit and in
            // the discard dialog, so a new form field has to be cleared in each of them.
            editing = false
            userId = null
            username = null
            displayName = null
            avatar = null
            query = ""
            reason = ""
            days = 7
            customDate = ""
            results = emptyList()
            actionError = null
            return
        }
        onDismiss()
    }

    // The same back() is also used by the arrow and the cancel button, so every exit path shares
    // the busy and discard checks.
    GroupDialogBackHandler(::back)

    // Clears any old error and sets loading, and the list branch below then shows only the spinner
    // until loading is reset in finally, whether the fetch succeeded or not.
    fun reload() {
        scope.launch {
            loading = true
            loadError = null
            try {
                bans = onGetBans()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // A failure without a message falls back to the generic save error text.
                loadError = error.message ?: genericError
            } finally {
                loading = false
            }
        }
    }

    // Keyed on Unit, so it runs once each time the content enters composition.
    LaunchedEffect(Unit) {
        reload()
    }

    // Debounced user search while picking a user for a new ban.
    LaunchedEffect(query, editing, userId) {
        // Any change of these keys cancels the pending run, which gives the debounce; the length
        // test runs before the "@" is removed, so "@a" passes and searches for "a", while " a "
        // trims to one character and clears the results.
        if (!editing || userId != null || query.trim().length < 2) {
            results = emptyList()
            searching = false
            return@LaunchedEffect
        }
        // Typing again within 250 ms cancels this run before the search starts.
        delay(250)
        searching = true
        actionError = null
        try {
            // Strips a leading "@", so "@ann" is sent as "ann".
            val found = onSearchUsers(query.trim().removePrefix("@"))
            // Throws if the keys changed while the search was in flight, so results for an old
            // query never overwrite newer state; the catch rethrows that cancellation.
            coroutineContext.ensureActive()
            results = found
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            actionError = error.message ?: genericError
        } finally {
            // Runs on success, failure and cancellation, so the spinner cannot stay on.
            searching = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = ::back,
                enabled = !busy,
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            // The title follows the mode, naming the new-ban form while editing and the ban list
            // otherwise.
            Text(
                text = stringResource(
                    if (editing) R.string.group_manage_ban_new else R.string.group_manage_comment_bans,
                ),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // weight(1f) gives this scrolling column the space left over, which keeps the submit bar
        // of the form pinned below it.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (editing) {
                // With no user chosen the form shows the search; once a user is picked it shows
                // that user with a button to clear the choice.
                if (userId == null) {
                    ElsalorOutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text(stringResource(R.string.group_manage_ban_search)) },
                        singleLine = true,
                    )
                    if (searching) {
                        CircularProgressIndicator(Modifier.size(24.dp))
                    }
                    if (results.isNotEmpty()) {
                        ManagementCard {
                            // Picking a result sets userId, which restarts the search effect and
                            // empties the results; query is cleared as well, so clearing the
                            // choice later shows an empty search field.
                            results.forEach { user ->
                                TextButton(
                                    onClick = {
                                        userId = user.id
                                        username = user.username
                                        displayName = user.displayName
                                        avatar = user.avatarUrl
                                        query = ""
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !busy,
                                ) {
                                    // Shows the display name, falling back to the username and
                                    // then to an empty string.
                                    Text(
                                        user.displayName ?: user.username.orEmpty(),
                                        modifier = Modifier.weight(1f),
                                    )
                                }
                            }
                        }
                    }
                } else {
                    ManagementCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    displayName ?: username.orEmpty(),
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                // The @ handle line appears only when a username exists.
                                username?.let { Text("@$it", style = MaterialTheme.typography.bodySmall) }
                            }
                            // Clearing the choice returns to the search but keeps the reason, the
                            // duration and the custom date.
                            IconButton(
                                onClick = {
                                    userId = null
                                    username = null
                                    displayName = null
                                    avatar = null
                                },
                                enabled = !busy,
                            ) {
                                Icon(Icons.Filled.Close, contentDescription = null)
                            }
                        }
                    }
                }
                ElsalorOutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    label = { Text(stringResource(R.string.group_manage_ban_reason)) },
                    supportingText = { Text(reason.length.toString()) },
                    minLines = 2,
                )
                Text(
                    stringResource(R.string.group_manage_ban_duration),
                    style = MaterialTheme.typography.titleSmall,
                )
                ManagementCard {
                    // -1 selects a custom end date, null a ban without end.
                    listOf<Int?>(7, null, -1).forEach { option ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Selection compares the Int? value directly, so the null option is
                            // selected exactly when days is null.
                            RadioButton(
                                selected = days == option,
                                onClick = { days = option },
                                enabled = !busy,
                            )
                            Text(
                                when (option) {
                                    // Any other option, here only 7, is passed as the format
                                    // argument of the days string.
                                    null -> stringResource(R.string.group_manage_ban_forever)
                                    -1 -> stringResource(R.string.group_manage_ban_custom)
                                    else -> stringResource(R.string.group_manage_ban_days, option)
                                },
                            )
                        }
                    }
                }
                // The date field appears only for the custom option; text typed there is kept when
                // another option is chosen and still counts toward dirty.
                if (days == -1) {
                    ElsalorOutlinedTextField(
                        value = customDate,
                        onValueChange = { customDate = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text(stringResource(R.string.group_manage_ban_until)) },
                        placeholder = { Text(stringResource(R.string.group_manage_ban_date_hint)) },
                        singleLine = true,
                    )
                }
            } else {
                // Resets every form field before entering the form, so a prefill or an earlier
                // draft does not carry into a new ban.
                FilledTonalButton(
                    onClick = {
                        userId = null
                        username = null
                        displayName = null
                        avatar = null
                        query = ""
                        reason = ""
                        days = 7
                        customDate = ""
                        results = emptyList()
                        actionError = null
                        editing = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                ) {
                    Text(stringResource(R.string.group_manage_ban_new))
                }
                when {
                    // Branch order matters: loading wins over an error, and a reload hides the
                    // existing list until it finishes.
                    loading -> CircularProgressIndicator(Modifier.size(28.dp))
                    loadError != null -> {
                        // !! is needed because a delegated var cannot be smart-cast; the branch
                        // condition checked it just before.
                        Text(loadError!!, color = MaterialTheme.colorScheme.error)
                        TextButton(onClick = ::reload) {
                            Text(stringResource(R.string.group_manage_retry))
                        }
                    }
                    bans.isEmpty() -> ManagementCaption(stringResource(R.string.group_manage_ban_empty))
                    else -> ManagementCard {
                        bans.forEach { ban ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(ban.displayName ?: ban.username.orEmpty(), Modifier.weight(1f))
                                // Unban only records the ban to confirm; the call happens in the
                                // confirmation dialog at the end.
                                TextButton(onClick = { confirmRemove = ban }, enabled = !busy) {
                                    Text(stringResource(R.string.group_manage_unban))
                                }
                            }
                        }
                    }
                }
            }
            // One error slot is shared by search, submit and unban, and is shown in both modes.
            actionError?.let { message ->
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    Text(
                        message,
                        modifier = Modifier.padding(12.dp),
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                }
            }
        }
        // The submit bar exists only in the form.
        if (editing) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Button(
                    onClick = submit@{
                        // Guards the lambda although the button is already disabled while userId
                        // is null.
                        val id = userId ?: return@submit
                        // Turns the duration into the end date: 7 becomes today plus seven days in
                        // ISO form, null stays null, and -1 uses the typed date.
                        val until = when (val selected = days) {
                            -1 -> {
                                // LocalDate.parse expects ISO year-month-day; blank or other
                                // formats throw, runCatching turns that into null and the form
                                // shows the date error without calling the server. No check
                                // against past dates is made here.
                                val date = runCatching { LocalDate.parse(customDate.trim()) }.getOrNull()
                                if (date == null) {
                                    actionError = dateError
                                    return@submit
                                }
                                date.toString()
                            }
                            null -> null
                            else -> LocalDate.now().plusDays(selected.toLong()).toString()
                        }
                        // Validation finishes before launching, so a date error never sets busy.
                        scope.launch {
                            busy = true
                            actionError = null
                            try {
                                val ban = onBanUser(id, reason.trim(), until)
                                // Puts the returned ban first and drops any older entry for the
                                // same user, so banning someone again replaces instead of
                                // duplicating: with bans A and B, banning B gives the new B
                                // followed by A.
                                bans = listOf(ban) + bans.filterNot { it.userId == ban.userId }
                                // Only success clears the form and returns to the list.
                                editing = false
                                userId = null
                                username = null
                                displayName = null
                                avatar = null
                                query = ""
                                reason = ""
                                days = 7
                                customDate = ""
                                results = emptyList()
                            } catch (error: Exception) {
                                if (error is CancellationException) throw error
                                // On failure the form stays filled so the ban can be retried.
                                actionError = error.message ?: genericError
                            } finally {
                                busy = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = userId != null && !busy,
                ) {
                    // A small spinner replaces the label while a call runs.
                    if (busy) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text(stringResource(R.string.group_manage_ban_submit))
                    }
                }
                // Cancel goes through back(), so a dirty form still asks before being discarded.
                TextButton(
                    onClick = ::back,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                ) {
                    Text(stringResource(android.R.string.cancel))
                }
            }
        }
    }

    // Confirming resets the form directly instead of calling back(), which would see the form as
    // dirty and ask again.
    if (discardConfirm) {
        AlertDialog(
            onDismissRequest = { discardConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        discardConfirm = false
                        editing = false
                        userId = null
                        username = null
                        displayName = null
                        avatar = null
                        query = ""
                        reason = ""
                        days = 7
                        customDate = ""
                        results = emptyList()
                        actionError = null
                    },
                ) {
                    Text(stringResource(R.string.group_manage_discard))
                }
            },
            dismissButton = {
                TextButton(onClick = { discardConfirm = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.group_manage_discard_title)) },
            text = { Text(stringResource(R.string.group_manage_discard_text)) },
        )
    }

    // confirmRemove holds the ban awaiting confirmation; setting it to null closes this dialog.
    confirmRemove?.let { ban ->
        AlertDialog(
            onDismissRequest = { confirmRemove = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRemove = null
                        scope.launch {
                            // The dialog is closed before this runs, so the busy flag disables the
                            // list buttons while the unban is in flight.
                            busy = true
                            actionError = null
                            try {
                                onUnbanUser(ban.userId)
                                // The entry leaves the local list only after the server call
                                // returns without error.
                                bans = bans.filterNot { it.userId == ban.userId }
                            } catch (error: Exception) {
                                if (error is CancellationException) throw error
                                actionError = error.message ?: genericError
                            } finally {
                                busy = false
                            }
                        }
                    },
                    enabled = !busy,
                ) {
                    Text(stringResource(R.string.group_manage_unban))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = null }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = {
                Text(
                    stringResource(
                        R.string.group_manage_unban_title,
                        ban.displayName ?: ban.username.orEmpty(),
                    ),
                )
            },
        )
    }
}
