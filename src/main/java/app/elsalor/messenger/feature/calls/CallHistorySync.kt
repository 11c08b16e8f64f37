package app.elsalor.messenger.feature.calls

import android.content.Context
import app.elsalor.messenger.data.realtime.RealtimeEvent
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class CallHistorySync(
    context: Context,
    ownerUserId: String,
    apiBaseUrl: String,
    token: String,
    scope: kotlinx.coroutines.CoroutineScope,
    events: kotlinx.coroutines.flow.SharedFlow<RealtimeEvent>,
    private val transport: suspend (String, String?) -> JSONObject = { method, id -> fetchCallHistory(apiBaseUrl, token, method, id) }
) {
    private val store = CallHistoryStore.get(context, ownerUserId)
    // The channel is unlimited, so trySend from the delete handler never drops a command while the
    // channel is open.
    private val commands = kotlinx.coroutines.channels.Channel<Command>(kotlinx.coroutines.channels.Channel.UNLIMITED)
    private val deleteHandler: (String?) -> Unit = { id -> commands.trySend(Command.Delete(id)) }
    private val job: Job
    init {
        store.bindSharedHistory(deleteHandler)
        job = scope.launch {
            launch { events.collect { if (it is RealtimeEvent.Connected || it is RealtimeEvent.CallHistoryUpdated) commands.send(Command.Refresh) } }
            // Periodically request a refresh every 30 seconds while the scope is active.
            launch { while (isActive) { kotlinx.coroutines.delay(30_000L); commands.send(Command.Refresh) } }
            commands.trySend(Command.Refresh)
            for (command in commands) {
                // Any failure marks the sync failed, and the loop waits for the next command.
                // Cancellation is rethrown so it stops the loop.
                try {
                    // Check for cancellation after each network call so a cancelled sync never
                    // writes to the store. A null id also removes legacy entries locally.
                    if (command is Command.Delete) { transport("DELETE", command.id); ensureActive(); if (command.id == null) store.removeLegacy() }
                    // Every command, deletes included, ends with a fresh fetch, so the store
                    // mirrors the server.
                    val response = transport("GET", null); ensureActive(); if (!response.isNull("clearedAt")) store.removeLegacy()
                    val records = response.getJSONArray("records"); val remote = (0 until records.length()).map { records.getJSONObject(it).parseSharedCall(context) }
                    ensureActive(); store.replaceShared(remote); store.syncFailed = false
                } catch (error: kotlinx.coroutines.CancellationException) { throw error
                } catch (error: Exception) { store.syncFailed = true }
            }
        }
    }
    // Clear remoteDelete only if it still holds this handler, leaving a handler set elsewhere
    // untouched.
    fun cancel() { job.cancel(); commands.close(); if (store.remoteDelete === deleteHandler) store.remoteDelete = null }
    private sealed interface Command { data object Refresh : Command; data class Delete(val id: String?) : Command }
}
