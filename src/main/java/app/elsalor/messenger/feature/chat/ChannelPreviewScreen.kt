/*
 * Shows a read-only preview of a channel by reusing ChatScreen in channel mode, with the message
 * input hidden. A LaunchedEffect loads the preview and its messages together. It then either hands
 * off through onSubscribed when the user is already a member, or publishes an Empty, Content or
 * Error state. Retry bumps retryKey to rerun that load. The subscribe button launches onSubscribe
 * in the composition's scope and calls onSubscribed on success or shows a toast on failure.
 */
package app.elsalor.messenger.feature.chat

import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.elsalor.messenger.core.common.model.ChannelPreview
import app.elsalor.messenger.core.common.model.ChatMessage
import app.elsalor.messenger.data.realtime.ConnectionState
import kotlinx.coroutines.launch

@Composable
fun ChannelPreviewScreen(
    channelId: String,
    fallbackTitle: String,
    currentUserId: String,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onLoadPreview: suspend (String) -> ChannelPreview,
    onLoadMessages: suspend (String) -> List<ChatMessage>,
    onSubscribe: suspend (String) -> String,
    onSubscribed: (String, String) -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    // All four states are keyed on channelId, so opening a different channel resets the retry
    // counter, preview and subscribing flag instead of carrying them over.
    var retryKey by remember(channelId) { mutableIntStateOf(0) }
    var preview by remember(channelId) { mutableStateOf<ChannelPreview?>(null) }
    var uiState by remember(channelId) { mutableStateOf<ChatThreadUiState>(ChatThreadUiState.Loading) }
    var isSubscribing by remember(channelId) { mutableStateOf(false) }

    LaunchedEffect(channelId, retryKey) {
        uiState = ChatThreadUiState.Loading
        runCatching {
            // The preview call finishes before the messages call starts. If either one throws,
            // both results are dropped and the screen shows the Error state.
            onLoadPreview(channelId) to onLoadMessages(channelId).map { it.toFeatureMessage() }
        }.onSuccess { (loadedPreview, messages) ->
            preview = loadedPreview
            if (loadedPreview.isMember) {
                // Members leave the preview at once, and uiState stays Loading. A blank id or name
                // from the loaded preview falls back to the route's channelId and fallbackTitle.
                onSubscribed(loadedPreview.id.ifBlank { channelId }, loadedPreview.name.ifBlank { fallbackTitle })
                return@onSuccess
            }
            uiState = if (messages.isEmpty()) {
                ChatThreadUiState.Empty(
                    title = "Публикаций пока нет",
                    message = "В этом канале пока нет публикаций для предпросмотра."
                )
            } else {
                ChatThreadUiState.Content(messages)
            }
        }.onFailure { error ->
            uiState = ChatThreadUiState.Error(
                title = "Не удалось открыть канал",
                message = error.message ?: "Channel preview is unavailable."
            )
        }
    }

    // Snapshot of the preview at composition time, captured by the subscribe action.
    val resolvedPreview = preview

    ChatScreen(
        title = resolvedPreview?.name?.ifBlank { fallbackTitle } ?: fallbackTitle,
        subtitle = channelId,
        state = uiState,
        onBackClick = onBack,
        onSendMessage = { _, _ -> },
        onUploadMedia = { _, _ -> },
        onStartCall = {},
        onStartVideoCall = {},
        onRetry = { retryKey += 1 },
        modifier = modifier.fillMaxSize(),
        isChannelMode = true,
        showMessageInput = false,
        showTypingIndicator = true,
        onSubscribeClick = if (resolvedPreview?.allowSelfSubscribe == false || isSubscribing) {
            // Passing null hides the button when self-subscribe is explicitly false or a request
            // is in flight. A null preview, while loading or after an error, still leaves the
            // button available.
            null
        } else {
            {
                coroutineScope.launch {
                    isSubscribing = true
                    runCatching { onSubscribe(channelId) }.onSuccess { subscribedChannelId ->
                        onSubscribed(
                            subscribedChannelId.ifBlank { channelId },
                            resolvedPreview?.name?.ifBlank { fallbackTitle } ?: fallbackTitle
                        )
                    }.onFailure { error ->
                        Toast.makeText(
                            context,
                            error.message ?: "Unable to subscribe to channel.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    // This runs after both the success and failure branches, because runCatching
                    // turns a thrown error into a failure result instead of leaving the coroutine
                    // early.
                    isSubscribing = false
                }
            }
        },
        channelAvatarUrl = resolvedPreview?.avatarUrl,
        connectionState = ConnectionState.Connected,
        currentUserId = currentUserId
    )
}
