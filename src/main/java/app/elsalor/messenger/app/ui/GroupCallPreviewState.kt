package app.elsalor.messenger.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import app.elsalor.messenger.core.common.model.GroupCallPreviewParticipant
import app.elsalor.messenger.data.realtime.RealtimeClient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class GroupCallPreviewState(
  private val client: RealtimeClient,
  private val chatId: String,
) {
  var participants by mutableStateOf<List<GroupCallPreviewParticipant>>(emptyList())
    private set
  var failed by mutableStateOf(false)
    private set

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
      // Also reached when replace() made this result stale; it then reports the replaced list.
      return participants.isNotEmpty()
    } catch (e: TimeoutCancellationException) {
      if (revision == startRevision) failed = true
    } catch (error: CancellationException) {
      throw error
    } catch (e: Exception) {
      if (revision == startRevision) failed = true
    }
    return false
  }
}
