package app.elsalor.messenger.feature.calls

import app.elsalor.messenger.core.common.session.SessionInvalidation
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fetches a LiveKit access token and server URL from the API.
 *
 * @param apiBaseUrl Base URL of the API; "/api" is added unless the URL already ends with it
 * @param authToken Bearer token for the request; reported for invalidation on HTTP 401
 * @param roomName LiveKit room name
 * @param callInstanceId Optional call identity, left out of the request body when null
 */
suspend fun fetchLiveKitToken(
    apiBaseUrl: String,
    authToken: String,
    roomName: String,
    callInstanceId: String? = null,
): LiveKitCredentials = withContext(Dispatchers.IO) {
    val normalized = apiBaseUrl.trimEnd('/')
    val tokenUrl = if (normalized.endsWith("/api")) {
        "$normalized/livekit/token"
    } else {
        "$normalized/api/livekit/token"
    }

    val connection = URL(tokenUrl).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.setRequestProperty("Authorization", "Bearer $authToken")
    connection.setRequestProperty("Content-Type", "application/json")
    // Connecting and reading each give up after five seconds.
    connection.connectTimeout = 5_000
    connection.readTimeout = 5_000
    connection.doOutput = true

    try {
        // `callInstanceId` is omitted from the body when null.
        val bodyJson = JSONObject()
            .put("roomName", roomName)
            .putOpt("callInstanceId", callInstanceId)

        val body = bodyJson.toString().toByteArray(Charsets.UTF_8)
        connection.outputStream.use { it.write(body) }

        val status = connection.responseCode
        // A 401 reports this token for invalidation, then still falls through to the exception
        // below.
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
            SessionInvalidation.report(authToken)
        }
        if (status != HttpURLConnection.HTTP_OK) {
            throw RuntimeException("LiveKit token request failed: HTTP $status")
        }

        // Read only after a 200, so a failed status never reaches JSON parsing.
        val response = connection.inputStream.bufferedReader().readText()
        val json = JSONObject(response)
        LiveKitCredentials(
            token = json.getString("token"),
            url = json.getString("url"),
        )
    } finally {
        // Runs on success and on every throw, including timeouts and JSON errors.
        connection.disconnect()
    }
}
