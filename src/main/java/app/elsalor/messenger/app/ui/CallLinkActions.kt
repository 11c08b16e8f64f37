/*
 * Provides the Compose UI for call links: menu entries that start a call with a picked person or
 * show or copy a personal or group link, a screen that opens an incoming link, and a dialog that
 * answers a group call invite. callLinkMenuItems keeps its own dialog state and returns a
 * composable that the caller renders inside a menu, passing in a close callback. Each item either
 * opens the person picker or runs one network action through a launcher that refuses to start a
 * second action while one is running. CallLinkEntry reads a JSON target and either dials a
 * personal link at once or waits for a tap to join a group. Network errors become string-resource
 * messages shown in the UI.
 */
package app.elsalor.messenger.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.elsalor.messenger.app.R
import app.elsalor.messenger.core.common.model.AccountPerson
import app.elsalor.messenger.data.auth.account.AccountRequestException
import app.elsalor.messenger.data.auth.account.HttpAccountRemoteDataSource
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Call link menu items to be placed inside a caller's DropdownMenu. The returned
 * content receives a callback that closes the menu.
 */
@Composable
fun callLinkMenuItems(
    api: HttpAccountRemoteDataSource,
    userId: String,
    group: Pair<String, String>? = null,
    onCall: (AccountPerson) -> Unit = {},
): @Composable (() -> Unit) -> Unit {
    // The context is captured once and used for toasts, the clipboard and the share chooser below.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var picking by remember { mutableStateOf(false) }
    // linkState is kept as a State object, not only as a delegate, so that it can be passed to
    // revokeCallLinkAction together with messageState.
    val linkState = remember { mutableStateOf<String?>(null) }
    var link by linkState
    var busy by remember { mutableStateOf(false) }
    // message holds a string resource id, and 0 means there is nothing to show.
    val messageState = remember { mutableIntStateOf(0) }
    var message by messageState
    // The effect is keyed on message, so each new non-zero id shows one toast and is then reset to
    // 0. The reset lets the same id trigger a toast again later.
    LaunchedEffect(message) {
        if (message != 0) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            message = 0
        }
    }
    // Runs one action at a time and reports failures as a toast.
    fun launch(action: suspend () -> Unit) {
        // A tap made while an action is running is ignored, not queued.
        if (busy) return
        busy = true
        message = 0
        scope.launch {
            // Cancellation is rethrown so that tearing down the scope is not reported as a
            // failure. Any other exception becomes the failed toast, and busy is released in every
            // case.
            try { action() }
            catch (error: CancellationException) { throw error }
            catch (_: Exception) { message = R.string.r17_failed }
            finally { busy = false }
        }
    }
    // The picker is told whether this is a group invite. Without a group, the chosen person goes
    // to onCall; with a group, a group link for group.first and group.second is sent to that
    // person's id. If that call throws, the lines that close the picker and queue the sent toast
    // are skipped.
    if (picking) CallPersonPicker(api, userId, group != null, { picking = false }) { person ->
        if (group == null) onCall(person)
        else api.groupCallLink(group.first, group.second, person.id)
        picking = false
        if (group != null) message = R.string.r17_sent
    }
    // The dialog is shown while link is non-null, and every button that leaves it sets link back
    // to null.
    link?.let { raw ->
        AlertDialog(
            onDismissRequest = { link = null },
            confirmButton = {
                Button(onClick = {
                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                        .setType("text/plain").putExtra(Intent.EXTRA_TEXT, raw), null))
                    link = null
                }) { Text(stringResource(R.string.r17_share)) }
            },
            dismissButton = { TextButton(onClick = { link = null }) {
                Text(stringResource(android.R.string.cancel))
            } },
            icon = { Icon(Icons.Default.Call, null) },
            title = { Text(stringResource(R.string.r17_personal)) },
            text = { Column {
                Text(stringResource(R.string.r17_explain_personal))
                // Copying puts the link on the clipboard under the r17_link label, queues the
                // copied toast and closes the dialog.
                TextButton(onClick = {
                    context.getSystemService(ClipboardManager::class.java)
                        .setPrimaryClip(ClipData.newPlainText(context.getString(R.string.r17_link), raw))
                    message = R.string.r17_copied
                    link = null
                }) { Text(stringResource(R.string.r17_copy)) }
                // Regenerating replaces link with the URL from createCallLink. The dialog stays
                // open, so a later share or copy uses the new URL.
                TextButton(onClick = { launch { link = api.createCallLink().url } }, enabled = !busy) {
                    Text(stringResource(R.string.r17_regenerate))
                }
                // Both network buttons are disabled while busy, so only one request runs at a
                // time.
                TextButton(onClick = { launch { revokeCallLinkAction(api, linkState, messageState) } }, enabled = !busy,
                    content = ComposableSingletonsCallLinkActionsKt.revokeText)
            } },
        )
    }
    // The returned lambda emits two items. Each calls closeMenu first, so the menu closes before
    // the picker opens or the action starts.
    return { closeMenu -> DropdownMenuItem(
        text = { Text(stringResource(if (group == null) R.string.r17_new else R.string.r17_invite)) },
        onClick = { closeMenu(); picking = true },
        leadingIcon = {
            Icon(if (group == null) Icons.Default.Call else Icons.Default.Group, null)
        },
        enabled = !busy,
    )
    // Without a group, this fetches the personal link and opens the dialog above. With a group, it
    // copies the group link straight to the clipboard and shows the copied toast, with no dialog.
    DropdownMenuItem(
        text = { Text(stringResource(if (group == null) R.string.r17_link else R.string.r17_copy_group)) },
        onClick = {
            closeMenu()
            launch {
                if (group == null) link = api.personalCallLink()
                else {
                    context.getSystemService(ClipboardManager::class.java).setPrimaryClip(
                        ClipData.newPlainText(context.getString(R.string.r17_link), api.groupCallLink(group.first, group.second)))
                    message = R.string.r17_copied
                }
            }
        },
        leadingIcon = { Icon(Icons.Default.Share, null) },
        enabled = !busy,
    )
    }
}

/**
 * Dialog for picking a person: a blank query lists contacts, any other query runs a delayed
 * search, and the current user is filtered out of both. A selection runs onSelect in this
 * composable's scope, and sending blocks further taps until that call finishes.
 */
@Composable
private fun CallPersonPicker(
    source: HttpAccountRemoteDataSource,
    userId: String,
    isGroup: Boolean,
    onClose: () -> Unit,
    onSelect: suspend (AccountPerson) -> Unit,
) {
    // query survives recreation through rememberSaveable. people is only remembered, so the
    // results are fetched again after a restore.
    var query by rememberSaveable { mutableStateOf("") }
    var people by remember { mutableStateOf<List<AccountPerson>>(emptyList()) }
    var failed by remember { mutableStateOf(false) }
    // busy starts as true so that the first frame shows progress before the initial load finishes.
    var busy by remember { mutableStateOf(true) }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Each change to query restarts the effect and cancels the previous load, including its 250 ms
    // delay. Typing "ann" quickly therefore sends one search for "ann", not three.
    LaunchedEffect(query) {
        busy = true
        failed = false
        // Clearing the list first hides matches for the old query while the new one loads.
        people = emptyList()
        try {
            people = if (query.isBlank()) source.getContacts() else {
                delay(250)
                source.searchPeople(query)
            }.filter { it.id != userId }
        } catch (error: CancellationException) { throw error
        } catch (_: Exception) { failed = true } finally { busy = false }
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(stringResource(android.R.string.cancel)) } },
        title = { Text(stringResource(if (isGroup) R.string.r17_invite else R.string.r17_new)) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (isGroup) Text(stringResource(R.string.r17_inviter_note))
            OutlinedTextField(
                query,
                { query = it },
                label = { Text(stringResource(android.R.string.search_go)) },
                singleLine = true,
            )
            // While loading, the list below is empty because people was cleared. The error text
            // can appear above a list that is still filled when onSelect fails.
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            else if (failed || people.isEmpty()) {
                Text(stringResource(if (failed) R.string.r17_failed else R.string.r17_no_people))
            }
            // The list is capped at 240 dp in height and scrolls inside the dialog.
            Column(Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
                people.forEach { person -> ListItem(
                    headlineContent = { Text(person.name) },
                    supportingContent = { Text("@${person.username}") },
                    modifier = Modifier.clickable(enabled = !sending) {
                        sending = true
                        scope.launch {
                            // A failure in onSelect sets failed, which shows the failure text
                            // while keeping the list clickable.
                            runCatching { onSelect(person) }.onFailure { failed = true }
                            sending = false
                        }
                    },
                ) }
            }
        } },
    )
}

/**
 * Screen for an opened call link. A target whose type is "directCall" is personal; any other type
 * is treated as a group invite. Personal links dial automatically, and group links wait for a
 * button tap.
 */
@Composable
fun CallLinkEntry(
    url: String,
    userId: String,
    target: JSONObject,
    api: HttpAccountRemoteDataSource,
    available: () -> Boolean,
    onSelf: () -> Unit,
    onCancel: () -> Unit,
    onDirect: (String, JSONObject, String, String) -> Unit,
    onGroup: (String, String) -> Unit,
) {
    val personal = target.getString("type") == "directCall"
    val id = url.substringAfterLast('/')
    val member = target.optBoolean("isMember")
    // The token is created once per url and survives recreation, so retries send the same token to
    // openCallLink and onDirect.
    val acceptToken = rememberSaveable(url) { UUID.randomUUID().toString() }
    // retry only serves as a key for the effect below, and incrementing it runs the automatic open
    // again.
    var retry by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var failure by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // The checks run in this order: return if busy, send a call to yourself to onSelf, and show
    // the busy message if available() is false. Only then is the network used.
    suspend fun open() {
        if (busy) return
        if (personal && userId == target.getJSONObject("user").getString("id")) { onSelf(); return }
        if (!available()) { failure = R.string.r17_busy; return }
        busy = true
        failure = 0
        try {
            // For a personal link, the openCallLink result, the user object, the id and the token
            // go to onDirect. For a group link, the groupId and callInstanceId from
            // acceptCallInvite go to onGroup.
            if (personal) onDirect(api.openCallLink(id, acceptToken), target.getJSONObject("user"), id, acceptToken)
            else api.acceptCallInvite(id).let { onGroup(it.getString("groupId"), it.getString("callInstanceId")) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: AccountRequestException) {
            // Status 403, 404 or 410 shows the link-unavailable message. Any other status, such as
            // 500, shows the generic failure.
            failure = if (error.statusCode in listOf(403, 404, 410)) {
                R.string.link_unavailable
            } else R.string.r17_failed
        } catch (_: Exception) {
            failure = R.string.r17_failed
        } finally { busy = false }
    }
    // The effect runs again whenever url changes or retry is incremented.
    LaunchedEffect(url, retry) {
        // Personal links dial immediately without an extra gesture.
        if (personal) open()
    }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(shape = CircleShape, color = MaterialTheme.colorScheme.secondaryContainer) {
            Icon(if (personal) Icons.Default.Call else Icons.Default.Group, null,
                Modifier.padding(18.dp).size(32.dp))
        }
        Spacer(Modifier.height(16.dp))
        Text(
            if (personal) target.getJSONObject("user").getString("displayName")
            else target.getString("groupName"),
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(if (personal) R.string.r17_dial
                else if (member) R.string.r17_member else R.string.r17_consent),
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        if (failure != 0) Text(stringResource(failure), color = MaterialTheme.colorScheme.error)
        if (busy) CircularProgressIndicator()
        else if (!personal) Button({ scope.launch { open() } }) {
            Text(stringResource(if (member) R.string.r17_connect else R.string.r17_join))
        }
        else if (failure != 0) Button({ retry += 1 }) { Text(stringResource(R.string.r17_connect)) }
        // Cancel is disabled during a request, so the screen cannot be left halfway through a
        // request.
        TextButton(onCancel, enabled = !busy) { Text(stringResource(android.R.string.cancel)) }
    }
}

/**
 * Dialog for a received group call invite. The request is launched in the scope passed in, not in
 * one owned by this composable. Its state is keyed on item, so it resets when a different invite
 * is shown.
 */
@Composable
fun IncomingCallLink(
    item: JSONObject,
    scope: CoroutineScope,
    api: HttpAccountRemoteDataSource,
    onAccepted: (String, String) -> Unit,
    onDismissed: () -> Unit,
) {
    var failed by remember(item) { mutableStateOf(false) }
    var busy by remember(item) { mutableStateOf(false) }
    val member = item.optBoolean("isMember")
    // The token is read inside the try block, so a missing token also becomes a failure. On
    // failure the dialog stays open and shows the failure text.
    fun respond(join: Boolean) {
        if (busy) return
        busy = true
        scope.launch {
            try {
                val token = item.getString("token")
                if (join) {
                    api.acceptCallInvite(token).let {
                        onAccepted(it.getString("groupId"), it.getString("callInstanceId"))
                    }
                } else {
                    api.dismissCallInvite(token)
                    onDismissed()
                }
            } catch (error: CancellationException) { throw error }
            catch (_: Exception) { failed = true } finally { busy = false }
        }
    }
    AlertDialog(
        onDismissRequest = { respond(false) },
        confirmButton = { Button({ respond(true) }, enabled = !busy) {
            Text(stringResource(if (member) R.string.r17_connect else R.string.r17_join)) } },
        dismissButton = { TextButton({ respond(false) }, enabled = !busy) {
            Text(stringResource(android.R.string.cancel)) } },
        title = { Text(item.getString("groupName")) },
        text = { Text(stringResource(if (failed) R.string.r17_failed
            else if (member) R.string.r17_member else R.string.r17_consent)) },
    )
}
