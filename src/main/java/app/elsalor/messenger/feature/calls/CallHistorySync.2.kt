package app.elsalor.messenger.feature.calls

import android.content.Context
import app.elsalor.messenger.core.common.session.SessionInvalidation
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Runs on the IO dispatcher. A null id fetches the whole history, otherwise one entry. Any status
 * other than 200 throws.
 */
suspend fun fetchCallHistory(
    apiBaseUrl: String,
    token: String,
    method: String,
    id: String?,
): JSONObject =
    withContext(Dispatchers.IO) {
        // Ensures exactly one "/api" suffix: "host/" and "host/api/" both become "host/api".
        val apiBase = apiBaseUrl.trimEnd('/').let { trimmed ->
            if (trimmed.endsWith("/api")) trimmed else "$trimmed/api"
        }
        // Encoding keeps an id with slashes or spaces inside one path segment.
        val path = if (id == null) "" else "/" + URLEncoder.encode(id, "UTF-8")
        val connection = (URL("$apiBase/calls/history$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Authorization", "Bearer $token")
            connectTimeout = 5000
            readTimeout = 5000
            useCaches = false
            // Redirects are not followed, so any 3xx ends in the error below.
            instanceFollowRedirects = false
        }
        try {
            val statusCode = connection.responseCode
            // A 401 reports the token as invalid before the error is thrown.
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

/**
 * Throws if a required field is missing or startedAt is not an ISO-8601 instant.
 */
fun parseSharedCall(
    json: JSONObject,
    context: Context,
): CallLogEntry {
    // Any value other than "incoming" counts as outgoing.
    val direction =
        if (json.getString("direction") == "incoming") {
            CallLogDirection.Incoming
        } else {
            CallLogDirection.Outgoing
        }
    // The raw outcome is kept, but only incoming calls count as missed.
    val wireOutcome = json.getString("outcome")
    return CallLogEntry(
        id = json.getString("id"),
        contactId = json.getString("userId"),
        contactName = json.getString("userName"),
        type = if (json.getString("type") == "video") CallLogType.Video else CallLogType.Audio,
        direction = direction,
        timestamp =
            formatCallTimestamp(
                Instant.parse(json.getString("startedAt")).toEpochMilli(),
                yesterday = context.getString(R.string.call_history_timestamp_yesterday),
            ),
        duration =
            if (json.has("durationSeconds") && !json.isNull("durationSeconds")) {
                // Seconds to milliseconds, e.g. 90 becomes 90000.
                formatCallDuration(json.getLong("durationSeconds") * 1000L)
            } else {
                null
            },
        isMissed = direction == CallLogDirection.Incoming && wireOutcome == "missed",
        contactAvatar = json.optString("userAvatar").ifEmpty { null },
        outcome = wireOutcome,
        answeredElsewhere = json.optBoolean("answeredElsewhere"),
    )
}
