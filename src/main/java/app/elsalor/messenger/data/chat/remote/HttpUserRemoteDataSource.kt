/*
 * Provides user search and block management against a JSON HTTP API, running each blocking request
 * on the IO dispatcher. Every request gets its connection from openConnection, reads the status
 * through responseCodeTrackingServerTime and disconnects in a finally block. Search turns a JSON
 * array into results and resolves relative avatar paths against the base URL. Block status reads a
 * dedicated endpoint and falls back to the user profile on 404, while block and unblock send POST
 * and DELETE to that same path.
 */
package app.elsalor.messenger.data.chat.remote

import app.elsalor.messenger.core.common.time.responseCodeTrackingServerTime
import app.elsalor.messenger.data.chat.model.RemoteUserSearchResult
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HttpUserRemoteDataSource(
    baseApiUrl: String,
    private val token: String,
) {
    private val apiBaseUrl: String = baseApiUrl.trim().trimEnd('/')

    suspend fun searchUsers(query: String): List<RemoteUserSearchResult> = withContext(Dispatchers.IO) {
        // Encoding keeps spaces and ampersands from breaking the query string, so "a b&c" is sent
        // as "a+b%26c".
        val encodedQuery = URLEncoder.encode(query, Charsets.UTF_8.name())
        val connection = openConnection("/users/search?q=$encodedQuery")
        try {
            val status = connection.responseCodeTrackingServerTime()
            // Failed responses are read from errorStream, which may be null; the null-safe chain
            // then gives an empty string instead of throwing.
            val responseText = (if (status in SUCCESS_RANGE) {
                connection.inputStream
            } else {
                connection.errorStream
            })?.bufferedReader()?.use { reader -> reader.readText() }.orEmpty()
            if (status !in SUCCESS_RANGE) {
                throw IOException("User search failed ($status)")
            }
            // Malformed JSON is rethrown as IOException, so callers see network and parse failures
            // as one exception type.
            val rows = try {
                JSONArray(responseText)
            } catch (error: JSONException) {
                throw IOException("User search returned malformed JSON", error)
            }
            List(rows.length()) { index ->
                val obj = rows.optJSONObject(index) ?: return@List null
                RemoteUserSearchResult(
                    id = obj.optString("id"),
                    username = obj.optString("username"),
                    displayName = obj.optString("displayName"),
                    avatarUrl = obj.optString("avatarUrl")
                        .ifBlank { obj.optString("avatar") }
                        .let { resolveAvatarUrl(it) },
                )
            }.filterNotNull()
        } finally {
            connection.disconnect()
        }
    }

    suspend fun getBlockStatus(userId: String): Boolean = withContext(Dispatchers.IO) {
        val connection = openConnection("/users/$userId/block")
        try {
            val status = connection.responseCodeTrackingServerTime()
            if (status !in SUCCESS_RANGE) {
                // Without a block endpoint, fall back to the flags on the user profile.
                return@withContext if (status == 404) getBlockStatusFromProfile(userId) else false
            }
            // A successful response with an empty or unparseable body counts as blocked.
            val responseText = connection.inputStream?.bufferedReader()?.use { reader -> reader.readText() }.orEmpty()
            if (responseText.isBlank()) return@withContext true
            return@withContext try {
                val obj = JSONObject(responseText)
                // Any of the four flag names set to true marks the user blocked, and absent flags
                // count as false.
                obj.optBoolean("isBlocked", false)
                    || obj.optBoolean("blocked", false)
                    || obj.optBoolean("isBlockedByMe", false)
                    || obj.optBoolean("blockedByMe", false)
            } catch (_: JSONException) {
                true
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Only getBlockStatus calls this, so it already runs on the IO dispatcher. Unlike the block
     * endpoint, a failed, empty or unparseable profile response here means not blocked.
     */
    private fun getBlockStatusFromProfile(userId: String): Boolean {
        val connection = openConnection("/users/$userId")
        try {
            val status = connection.responseCodeTrackingServerTime()
            if (status !in SUCCESS_RANGE) return false
            val responseText = connection.inputStream?.bufferedReader()?.use { reader -> reader.readText() }.orEmpty()
            if (responseText.isBlank()) return false
            return try {
                val obj = JSONObject(responseText)
                obj.optBoolean("isBlocked", false)
                    || obj.optBoolean("blocked", false)
                    || obj.optBoolean("isBlockedByMe", false)
                    || obj.optBoolean("blockedByMe", false)
            } catch (_: JSONException) {
                false
            }
        } finally {
            connection.disconnect()
        }
    }

    suspend fun blockUser(userId: String) {
        withContext(Dispatchers.IO) {
            // Any non-2xx status throws IOException, and the response body is never read.
            val connection = openConnection("/users/$userId/block", method = "POST")
            try {
                val status = connection.responseCodeTrackingServerTime()
                if (status !in SUCCESS_RANGE) {
                    throw IOException("Block failed ($status)")
                }
            } finally {
                connection.disconnect()
            }
        }
    }

    suspend fun unblockUser(userId: String) {
        withContext(Dispatchers.IO) {
            val connection = openConnection("/users/$userId/block", method = "DELETE")
            try {
                val status = connection.responseCodeTrackingServerTime()
                if (status !in SUCCESS_RANGE) {
                    throw IOException("Unblock failed ($status)")
                }
            } finally {
                connection.disconnect()
            }
        }
    }

    private fun openConnection(path: String, method: String = "GET"): HttpURLConnection {
        // A path without a leading slash gets one, so "users" and "/users" build the same URL.
        val endpoint = if (path.startsWith("/")) path else "/$path"
        val url = URL("$apiBaseUrl$endpoint")
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
        }
    }

    private fun resolveAvatarUrl(raw: String): String? {
        val normalized = raw.trim()
        if (normalized.isBlank()) return null
        if (normalized.startsWith("https://") || normalized.startsWith("http://")) return normalized
        if (normalized.startsWith("/")) return "${apiBaseUrl.removeSuffix("/api")}$normalized"
        return null
    }

    private companion object {
        /**
         * The limit applies separately to connecting and to each read, not to the whole request.
         */
        const val TIMEOUT_MS = 15_000
        /**
         * The range is inclusive, so 204 counts as success while 3xx redirects do not.
         */
        val SUCCESS_RANGE = 200..299
    }
}
