/*
 * Keeps a per-user local call history in step with the server. CallHistorySync runs one coroutine
 * that drains a command channel. Refreshes come from realtime Connected or CallHistoryUpdated
 * events, a 30-second timer and one initial request, and deletes come from a handler bound into
 * the store. Each command ends with a GET whose records, parsed by parseSharedCall, replace the
 * store's shared entries. Any other error sets the store's sync-failed flag. fetchCallHistory
 * performs the HTTP exchange on the IO dispatcher.
 */
package app.elsalor.messenger.feature.calls

import android.content.Context
import app.elsalor.messenger.core.common.session.SessionInvalidation
import app.elsalor.messenger.data.realtime.RealtimeEvent
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
    // Unlimited capacity lets trySend from the delete handler and the initial refresh enqueue
    // without suspending while the channel is open.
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
            // Commands run strictly one after another, so a delete and its follow-up GET never
            // overlap another request.
            for (command in commands) {
                // A CancellationException is rethrown so that cancel ends the loop. Any other
                // exception marks sync as failed and leaves the previous shared list in place;
                // this includes a bad field in a single record.
                try {
                    // A null id deletes the whole server history, and legacy local entries are
                    // dropped too. Each ensureActive after a suspending call keeps a cancelled
                    // instance from writing to the store.
                    if (command is Command.Delete) { transport("DELETE", command.id); ensureActive(); if (command.id == null) store.removeLegacy() }
                    val response = transport("GET", null); ensureActive(); if (!response.isNull("clearedAt")) store.removeLegacy()
                    val records = response.getJSONArray("records"); val remote = (0 until records.length()).map { parseSharedCall(records.getJSONObject(it), context) }
                    ensureActive(); store.replaceShared(remote); store.setSyncFailed(false)
                } catch (error: kotlinx.coroutines.CancellationException) { throw error
                } catch (error: Exception) { store.setSyncFailed(true) }
            }
        }
    }
    // The handler is unbound only if the store still holds this instance's lambda, so a newer
    // sync's binding survives.
    fun cancel() { job.cancel(); commands.close(); if (store.remoteDelete === deleteHandler) store.remoteDelete = null }
    private sealed interface Command { data object Refresh : Command; data class Delete(val id: String?) : Command }
}

suspend fun fetchCallHistory(
    apiBaseUrl: String,
    token: String,
    method: String,
    id: String?,
): JSONObject =
    withContext(Dispatchers.IO) {
        val apiBase = apiBaseUrl.trimEnd('/').let { trimmed ->
            if (trimmed.endsWith("/api")) trimmed else "$trimmed/api"
        }
        // The id is URL-encoded into a single path segment, and a null id targets the whole
        // collection.
        val path = if (id == null) "" else "/" + URLEncoder.encode(id, "UTF-8")
        val connection = (URL("$apiBase/calls/history$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Authorization", "Bearer $token")
            connectTimeout = 5000
            readTimeout = 5000
            useCaches = false
            // Redirects are not followed, so a 3xx status fails the non-200 check below.
            instanceFollowRedirects = false
        }
        try {
            val statusCode = connection.responseCode
            // A 401 is reported to SessionInvalidation and then still throws like any other
            // non-200 status.
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                SessionInvalidation.report(token)
            }
            if (statusCode != HttpURLConnection.HTTP_OK) {
                error("Call history HTTP $statusCode")
            }
            JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }

fun parseSharedCall(
    json: JSONObject,
    context: Context,
): CallLogEntry {
    val direction =
        if (json.getString("direction") == "incoming") {
            CallLogDirection.Incoming
        } else {
            CallLogDirection.Outgoing
        }
    val wireOutcome = json.getString("outcome")
    return CallLogEntry(
        id = json.getString("id"),
        remoteUserId = json.getString("userId"),
        name = json.getString("userName"),
        callType = if (json.getString("type") == "video") CallLogType.Video else CallLogType.Audio,
        direction = direction,
        timestamp =
            formatCallTimestamp(
                Instant.parse(json.getString("startedAt")).toEpochMilli(),
                yesterdayTemplate = context.getString(R.string.call_history_timestamp_yesterday),
            ),
        durationLabel =
            if (json.has("durationSeconds") && !json.isNull("durationSeconds")) {
                // The duration arrives in seconds and is converted to milliseconds, so 75 becomes
                // 75000.
                formatCallDuration(json.getLong("durationSeconds") * 1000L)
            } else {
                null
            },
        missed = direction == CallLogDirection.Incoming && wireOutcome == "missed",
        avatarUrl = json.optString("userAvatar").ifEmpty { null },
        outcome = wireOutcome,
        answeredElsewhere = json.optBoolean("answeredElsewhere"),
    )
}
