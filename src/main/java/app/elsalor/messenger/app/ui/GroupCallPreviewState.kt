/*
 * Keeps a Compose-observable participant list for one chat's group call, fed by realtime pushes
 * and by fetches limited to five seconds. replace() takes pushed data and bumps a revision
 * counter; refresh() writes its fetched result only if no replace() ran meanwhile.
 * rememberGroupCallPreview creates one state per client, chat and enabled flag. It refreshes on
 * Connected and clears on other connection states, applies this chat's events, and refreshes again
 * at each ON_START.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.elsalor.messenger.core.common.model.GroupCallPreviewParticipant
import app.elsalor.messenger.data.realtime.RealtimeClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.elsalor.messenger.data.realtime.ConnectionState
import app.elsalor.messenger.data.realtime.RealtimeEvent
import kotlinx.coroutines.launch

class GroupCallPreviewState(
  private val client: RealtimeClient,
  private val chatId: String,
) {
  var participants by mutableStateOf<List<GroupCallPreviewParticipant>>(emptyList())
    private set
  var failed by mutableStateOf(false)
    private set

  /**
   * Example: a refresh starts at revision 3, and a push during the request makes it 4, so the
   * fetched list is discarded.
   */
  private var revision = 0L

  fun replace(people: List<GroupCallPreviewParticipant>) {
    revision += 1
    participants = people
    failed = false
  }

  suspend fun refresh(): Boolean {
    // Results are dropped if replace() ran while the request was in flight.
    val startRevision = revision
    try {
      val presence = withTimeout(5000L) {
        client.getGroupCallPresence(chatId)
      }
      if (revision == startRevision) {
        participants = presence.participants
        failed = false
      }
      // If the result was discarded, this reports on the list that replace() set.
      return participants.isNotEmpty()
    } catch (e: TimeoutCancellationException) {
      if (revision == startRevision) failed = true
    } catch (error: CancellationException) {
      // Rethrowing lets the caller's coroutine stop when it is cancelled, such as when the
      // effect's key changes.
      throw error
    } catch (e: Exception) {
      if (revision == startRevision) failed = true
    }
    return false
  }
}

/** Remembers the group call participant preview for [chatId], or null without a client or when disabled. */
@Composable
fun rememberGroupCallPreview(
    client: RealtimeClient?,
    chatId: String,
    enabled: Boolean,
): GroupCallPreviewState? {
    val state = remember(client, chatId, enabled) {
        if (client != null && enabled) GroupCallPreviewState(client, chatId) else null
    }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle

    LaunchedEffect(state) {
        // client is checked again so it is usable as non-null below.
        if (state == null || client == null) return@LaunchedEffect
        // Runs in a child coroutine because collecting events below suspends, and both stop
        // together when the effect is cancelled.
        launch {
            client.connectionState.collect { connection ->
                if (connection == ConnectionState.Connected) {
                    state.refresh()
                } else {
                    state.replace(emptyList())
                }
            }
        }
        client.events.collect { event ->
            when (event) {
                is RealtimeEvent.GroupCallPresence -> {
                    if (event.chatId == chatId) state.replace(event.participants)
                }
                is RealtimeEvent.GroupCallEnded -> {
                    if (event.roomId == chatId) state.replace(emptyList())
                }
                is RealtimeEvent.ChatUpdated -> {
                    // Clear the preview for this chat and fetch it again.
                    if (event.chatId == chatId) {
                        state.replace(emptyList())
                        // Launched so the fetch, up to five seconds, does not hold up event
                        // handling.
                        launch { state.refresh() }
                    }
                }
                else -> Unit
            }
        }
    }

    DisposableEffect(state, lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START && state != null) {
                // The observer callback cannot suspend, so the refresh runs in the composition's
                // scope.
                scope.launch { state.refresh() }
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    return state
}
