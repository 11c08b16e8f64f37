/*
 * Resolves a shared link into a target and lets the user act on it: open, join, message or
 * preview. A LaunchedEffect calls resolve for the url and stores the returned "target" object, a
 * busy flag and an error string resource in state that is keyed to the url. Call-type targets go
 * to the callTarget content instead. Otherwise act() turns the target into an AppRoute, calling
 * ChatRepository first when a membership or direct chat must be created. It then calls finish
 * before navigate.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.app.R
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.core.navigation.AppRoute
import app.elsalor.messenger.data.auth.account.AccountRequestException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable fun EntityLinkScreen(
    url: String,
    userId: String,
    resolve: suspend (String) -> JSONObject,
    callTarget: @Composable (JSONObject, () -> Unit) -> Unit,
    chats: ChatRepository,
    navigate: (AppRoute) -> Unit,
    finish: () -> Unit,
) {
    // The state is remembered per url, so a new url starts with no target and busy set to true.
    val scope = rememberCoroutineScope(); val target = remember(url) { mutableStateOf<JSONObject?>(null) }
    val error = remember(url) { mutableStateOf<Int?>(null) }; val busy = remember(url) { mutableStateOf(true) }
    val retry = remember(url) { mutableIntStateOf(0) }
    // Incrementing retry re-runs this effect for the same url. It clears the old target and error
    // first, so the UI never shows stale data during a reload.
    LaunchedEffect(url, retry.intValue) {
        busy.value = true; error.value = null; target.value = null
        // Cancellation is rethrown so that leaving the screen stops the request. An
        // AccountRequestException with status 400, 404 or 410 shows link_unavailable. Any other
        // failure, including a missing "target" key, shows link_retry_error.
        try { target.value = resolve(url).getJSONObject("target") }
        catch (error: CancellationException) { throw error }
        catch (e: Exception) { error.value = if ((e as? AccountRequestException)?.statusCode in setOf(400,404,410)) R.string.link_unavailable else R.string.link_retry_error }
        finally { busy.value = false }
    }

    // Call links are rendered by the caller-supplied screen instead of this one.
    val callTargetValue = target.value
    // Returning here skips the layout below, so the call content replaces this screen completely.
    if (callTargetValue != null && callTargetValue.optString("type") in setOf("directCall", "groupCallInvite")) {
        callTarget(callTargetValue, finish)
        return
    }

    // The busy check stops a second tap while a join or create call is still running. Passing
    // preview as true only changes the route for "channel" targets.
    fun act(preview: Boolean = false) {
        val value = target.value; if (busy.value || value == null) return
        busy.value = true; error.value = null
        scope.launch {
            try {
                // The title prefers the user's displayName and falls back to the chat name. If
                // both are absent, title.orEmpty() passes "".
                val user = value.optJSONObject("user"); val chat = value.optJSONObject("chat"); val title = user?.optString("displayName") ?: chat?.optString("name")
                // For example, a "user" target whose id equals userId goes to Profile. If
                // existingChatId is blank or the text "null", a direct chat is created by
                // username. Otherwise that chat id is opened.
                val route = when (value.optString("type")) {
                    "channel" -> when { preview -> AppRoute.ChannelPreview(chat!!.getString("id"), title.orEmpty()); value.getBoolean("isMember") -> AppRoute.Chat(chat!!.getString("id"), title.orEmpty()); else -> AppRoute.Chat(chats.joinPublicGroup(chat!!.getString("id")), title.orEmpty()) }
                    "user" -> if (user!!.getString("id") == userId) AppRoute.Profile else AppRoute.Chat(value.optString("existingChatId").takeIf { it.isNotBlank() && it != "null" } ?: chats.createDirectChat(user.getString("username")), title.orEmpty())
                    "invite" -> if (value.getBoolean("isMember")) AppRoute.Chat(chat!!.getString("id"), title.orEmpty()) else AppRoute.Chat(chats.joinByLink(value.getString("token")), title.orEmpty())
                    else -> AppRoute.Chat(chat!!.getString("id"), title.orEmpty())
                }
                // navigate runs only after any repository call succeeded. A failure keeps the
                // screen open and shows the retry error.
                finish(); navigate(route)
            } catch (error: CancellationException) { throw error } catch (e: Exception) { error.value = R.string.link_retry_error } finally { busy.value = false }
        }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        val user = target.value?.optJSONObject("user"); val chat = target.value?.optJSONObject("chat"); val type = target.value?.optString("type")
        Text(user?.optString("displayName") ?: chat?.optString("name") ?: stringResource(R.string.link_title), style = MaterialTheme.typography.headlineSmall)
        user?.optString("username")?.let { Text("@$it") }; chat?.optString("description")?.takeIf { it.isNotBlank() && it != "null" }?.let { Text(it) }
        if (busy.value) CircularProgressIndicator(); error.value?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
        // The contact-restricted text replaces the button only for another user with canMessage
        // false and no existing chat. The button label is chosen by the same existingChatId and
        // isMember checks that act() uses.
        target.value?.let { target ->
            if (type == "user" && !target.optBoolean("canMessage") && target.isNull("existingChatId") && user?.optString("id") != userId) Text(stringResource(R.string.link_contact_restricted)) else Button(onClick = { act() }, enabled = !busy.value) { Text(stringResource(when { type == "user" && target.isNull("existingChatId") && user?.optString("id") != userId -> R.string.link_write; type in setOf("invite", "channel") && !target.optBoolean("isMember") -> R.string.link_join; else -> R.string.link_open })) }
            if (type == "channel" && !target.getBoolean("isMember") && target.getBoolean("canPreview")) TextButton(onClick = { act(true) }, enabled = !busy.value) { Text(stringResource(R.string.link_preview)) }
        }
        // Retry appears only after an error and is disabled while a load is running.
        if (error.value != null) TextButton(onClick = { retry.intValue++ }, enabled = !busy.value) { Text(stringResource(R.string.link_retry)) }
        // Cancel always works, even while busy, and leaves to the chat list.
        TextButton(onClick = { finish(); navigate(AppRoute.ChatList) }) { Text(stringResource(R.string.cancel)) }
    }
}
