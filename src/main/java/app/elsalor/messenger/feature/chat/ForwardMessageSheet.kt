/*
 * Shows a bottom sheet where the user picks one chat to forward a given message to, with a search
 * over chat names and usernames. The chat list is fetched once through onGetChats when the sheet
 * first composes, then filtered locally whenever the query changes. Tapping a row disables every
 * row and calls onForwardMessage with a client message id kept per chat. On success the sheet
 * hides, then onDismiss and onForwarded run. On failure the rows are re-enabled and the error text
 * appears above the list.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.core.common.model.ChatItem
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatar
import app.elsalor.messenger.core.designsystem.component.ElsalorAvatarSize
import app.elsalor.messenger.core.designsystem.component.ElsalorOutlinedTextField
import app.elsalor.messenger.core.designsystem.theme.ElsalorSpacing

import kotlinx.coroutines.launch

import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Failures in onForwardMessage are reported by throwing, and the exception's message, if present,
 * becomes the visible error text. On success onDismiss is always called before onForwarded.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForwardMessageSheet(
    messageId: String,
    onGetChats: suspend () -> List<ChatItem>,
    onForwardMessage: suspend (messageId: String, chatId: String, clientMessageId: String) -> Unit,
    onForwarded: (chatId: String, chatName: String) -> Unit,
    onDismiss: () -> Unit
) {
    // Skipping the partially expanded state makes the sheet open fully and lets hide() go straight
    // to hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // One client request id per chat, reused when the same forward is retried
    val idempotencyKeys = remember(messageId) { mutableMapOf<String, String>() }
    var query by remember { mutableStateOf("") }
    var chats by remember { mutableStateOf<List<ChatItem>>(emptyList()) }
    // Starts true so the first frame shows the spinner rather than "No chats found" before the
    // fetch returns.
    var isLoading by remember { mutableStateOf(true) }
    // Holds the id of the chat whose forward is running. A non-null value disables every row and
    // makes the sheet ignore dismiss requests.
    var forwardingChatId by remember { mutableStateOf<String?>(null) }
    var errorText by remember { mutableStateOf<String?>(null) }

    // Because it is keyed on Unit, the fetch runs once per entry into composition, not when
    // messageId changes. A failing fetch becomes an empty list, so the user sees "No chats found"
    // rather than an error.
    LaunchedEffect(Unit) {
        chats = runCatching { onGetChats() }.getOrDefault(emptyList())
        isLoading = false
    }

    // Recomputed only when chats or query change. A blank or whitespace-only query keeps every
    // chat. Otherwise a chat matches when its name or username contains the query, ignoring case:
    // query "TEAM" matches the name "Design team". The == true check turns a null username into a
    // non-match.
    val filteredChats = remember(chats, query) {
        if (query.isBlank()) {
            chats
        } else {
            chats.filter { chat ->
                chat.name.contains(query, ignoreCase = true) ||
                    chat.username?.contains(query, ignoreCase = true) == true
            }
        }
    }

    // Dismiss requests are ignored while a forward is running, so onDismiss is not called while a
    // request is still pending.
    ModalBottomSheet(
        onDismissRequest = {
            if (forwardingChatId == null) onDismiss()
        },
        sheetState = sheetState
    ) {
        Column {
            Text(
                text = "Forward to chat",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(
                    horizontal = ElsalorSpacing.md,
                    vertical = ElsalorSpacing.sm
                )
            )

            // Typing clears any earlier forward error, since that message belongs to a past
            // attempt.
            ElsalorOutlinedTextField(
                value = query,
                onValueChange = {
                    query = it
                    errorText = null
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = ElsalorSpacing.md)
                    .padding(bottom = ElsalorSpacing.sm),
                placeholder = { Text("Search chats") },
                singleLine = true
            )

            errorText?.let { message ->
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .padding(horizontal = ElsalorSpacing.md)
                        .padding(bottom = ElsalorSpacing.sm)
                )
            }

            // The spinner wins over the empty text, so an empty list is only reported after
            // loading has finished.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(ElsalorSpacing.lg)
                )
            } else if (filteredChats.isEmpty()) {
                Text(
                    text = "No chats found",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(ElsalorSpacing.lg)
                )
            } else {
                LazyColumn {
                    // Keying rows by chat id keeps each row's identity stable when filtering
                    // removes or shifts rows.
                    items(filteredChats, key = { it.id }) { chat ->
                        val isForwarding = forwardingChatId == chat.id

                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = forwardingChatId == null) {
                                    // This is set before the coroutine starts, so the rows are
                                    // disabled and this row's spinner shows while the request is
                                    // pending.
                                    forwardingChatId = chat.id
                                    scope.launch {
                                        runCatching {
                                            // A retry to the same chat after a failure reuses the
                                            // stored id. The first forward to any other chat gets
                                            // a fresh random UUID.
                                            val clientMessageId = idempotencyKeys.getOrPut(chat.id) {
                                                UUID.randomUUID().toString()
                                            }
                                            onForwardMessage(messageId, chat.id, clientMessageId)
                                        }.onSuccess {
                                            // hide() suspends until the sheet's closing animation
                                            // ends, so onDismiss runs only after the sheet is off
                                            // screen. forwardingChatId is not reset on this path
                                            // because the sheet is closing.
                                            sheetState.hide()
                                            onDismiss()
                                            onForwarded(chat.id, chat.name)
                                        }.onFailure { error ->
                                            if (error is CancellationException) throw error
                                            // Cancellation was rethrown just above, so a cancelled
                                            // scope shows no error. Real failures re-enable every
                                            // row and show the exception's message, or the
                                            // fallback when it has none.
                                            forwardingChatId = null
                                            errorText = error.message ?: "Failed to forward message"
                                        }
                                    }
                                }
                                .padding(
                                    horizontal = ElsalorSpacing.md,
                                    vertical = ElsalorSpacing.sm
                                )
                        ) {
                            ElsalorAvatar(
                                name = chat.name,
                                size = ElsalorAvatarSize.Medium,
                                imageUrl = chat.avatarUrl,
                                modifier = Modifier.padding(end = ElsalorSpacing.sm)
                            )

                            // weight(1f) gives the text the space left after the avatar and
                            // spinner, so long names are ellipsized instead of pushing the spinner
                            // out.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = chat.name,
                                    style = MaterialTheme.typography.bodyLarge,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )

                                // The username takes priority over the preview. A chat with
                                // username "team" shows "@team" even when it has a preview, and a
                                // null username with a blank preview shows no second line.
                                val secondaryText = when {
                                    chat.username != null -> "@${chat.username}"
                                    chat.preview.isNotBlank() -> chat.preview
                                    else -> null
                                }

                                secondaryText?.let {
                                    Text(
                                        text = it,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }

                            // Only the row being forwarded shows the small spinner; the other rows
                            // are just unclickable.
                            if (isForwarding) {
                                CircularProgressIndicator(
                                    strokeWidth = 2.dp,
                                    modifier = Modifier
                                        .size(20.dp)
                                        .padding(start = ElsalorSpacing.sm)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
