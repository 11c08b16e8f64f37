/*
 * Reads, writes and deletes JSON values in a per-user key-value store over HTTP, addressed by
 * namespace and key. Each public call builds a path from URL-encoded segments and goes through
 * requestJson, which runs a blocking HttpURLConnection on the IO dispatcher with the bearer token.
 * requestJson turns a 2xx body into a JSONObject or throws IOException for any other status.
 * getNamespace turns the returned items array into KvItem values and skips malformed entries,
 * while putItem builds the stored item from the server reply.
 */
package app.elsalor.messenger.data.chat.remote

import app.elsalor.messenger.core.common.time.responseCodeTrackingServerTime
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// HTTP client для key-value хранилища пользователя (namespace/key).
class KvRemoteDataSource(
    baseApiUrl: String,
    private val token: String,
) : DraftRemote {
    private val apiBaseUrl = baseApiUrl.trim().trimEnd('/')

    override suspend fun getNamespace(namespace: String): List<KvItem> {
        val response = requestJson("/users/me/kv/${enc(namespace)}")
        // A reply without an items array gives an empty list rather than an error.
        val items = response.optJSONArray("items") ?: return emptyList()
        return buildList {
            for (index in 0 until items.length()) {
                val entry = items.optJSONObject(index) ?: continue
                // Entries without a non-blank key are dropped; value may be null, and version
                // defaults to 0.
                val key = entry.optString("key").takeIf { it.isNotBlank() } ?: continue
                val value = entry.optJSONObject("value")
                val version = entry.optInt("version", 0)
                val updatedAt = entry.optString("updatedAt")
                add(KvItem(key = key, value = value, version = version, updatedAt = updatedAt))
            }
        }
    }

    override suspend fun putItem(namespace: String, key: String, value: JSONObject, updatedAt: String): KvItem {
        val body = JSONObject()
            .put("value", value)
            .put("updatedAt", updatedAt)
        val response = requestJson(
            path = "/users/me/kv/${enc(namespace)}/${enc(key)}",
            method = "PUT",
            body = body,
        )
        // The value falls back to the one sent, and version becomes 0 if absent, but getString
        // throws JSONException when the reply lacks updatedAt.
        return KvItem(
            key = key,
            value = response.optJSONObject("value") ?: value,
            version = response.optInt("version"),
            updatedAt = response.getString("updatedAt"),
        )
    }

    /**
     * The reply body is ignored; a non-2xx status surfaces as IOException.
     */
    suspend fun deleteItem(namespace: String, key: String) {
        requestJson(
            path = "/users/me/kv/${enc(namespace)}/${enc(key)}",
            method = "DELETE",
        )
    }

    /**
     * URLEncoder encodes spaces as "+", which path segments do not treat as a space, so "my
     * drafts" becomes "my%20drafts"; a literal "+" is already "%2B" and is unaffected.
     */
    private fun enc(value: String) = URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")

    private suspend fun requestJson(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        // A missing leading slash is added so paths join onto the base URL.
        val normalizedPath = if (path.startsWith("/")) path else "/$path"
        val url = URL("$apiBaseUrl$normalizedPath")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Connect and read each time out after 30 seconds.
            connectTimeout = 30_000
            readTimeout = 30_000
            doInput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) {
                // The body must be written before the response code is requested; use closes the
                // writer.
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                }
            }
            val code = connection.responseCodeTrackingServerTime(token)
            // Error replies come from errorStream, which may be null and then yields empty text.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // The error body is read and discarded, and the message carries only the status code.
            if (code !in 200..299) throw IOException("HTTP $code")
            // An empty success body, such as a 204 reply, becomes an empty JSONObject.
            if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
        } finally {
            // The connection is released in finally, so this also runs when writing, reading or
            // parsing throws.
            connection.disconnect()
        }
    }
}
