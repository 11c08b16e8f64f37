/*
 * Loads and saves the user's chat folders over HTTP with bearer-token auth. Both public calls go
 * through requestJson, which builds the URL, sends an optional JSON body, and either parses the
 * reply or throws an IOException carrying only the status code. Reading returns the whole folder
 * set. Saving PUTs the list wrapped under a folders key and parses the list the server returns.
 */
package app.elsalor.messenger.data.chat.remote

import app.elsalor.messenger.core.common.model.ChatFolder
import app.elsalor.messenger.core.common.model.ChatFolderSet
import app.elsalor.messenger.core.common.model.parseChatFolderSet
import app.elsalor.messenger.core.common.model.parseChatFolders
import app.elsalor.messenger.core.common.model.toFoldersJsonArray
import app.elsalor.messenger.core.common.time.responseCodeTrackingServerTime
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class FolderRemoteDataSource(
    baseApiUrl: String,
    private val token: String,
) {
    /**
     * Trailing slashes are dropped so that joining with a path that starts with a slash never
     * yields a double slash.
     */
    private val apiBaseUrl = baseApiUrl.trim().trimEnd('/')

    suspend fun getFolders(): ChatFolderSet {
        return requestJson("/users/me/folders").parseChatFolderSet()
    }

    suspend fun saveFolders(folders: List<ChatFolder>): List<ChatFolder> {
        val response = requestJson(
            path = "/users/me/folders",
            method = "PUT",
            body = JSONObject().put("folders", folders.toFoldersJsonArray()),
        )
        return response.parseChatFolders()
    }

    private suspend fun requestJson(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
    ): JSONObject = withContext(Dispatchers.IO) {
        // A path without a leading slash gets one: base x/api plus folders becomes x/api/folders.
        val url = apiBaseUrl + if (path.startsWith('/')) path else "/$path"
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 30_000
            readTimeout = 30_000
            doInput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
            // Output is enabled only when there is a body, so body-less calls such as getFolders
            // send no payload.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) {
                BufferedWriter(OutputStreamWriter(connection.outputStream, Charsets.UTF_8)).use { writer ->
                    writer.write(body.toString())
                }
            }
            val code = connection.responseCodeTrackingServerTime(token)
            // errorStream may be null, so a missing stream yields empty text; the error body is
            // read but only the code is reported.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream
                ?.bufferedReader()
                ?.use(BufferedReader::readText)
                .orEmpty()
            if (code !in 200..299) {
                throw IOException("HTTP $code")
            }
            // An empty or whitespace-only success body becomes an empty object instead of a parse
            // failure.
            if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }
}
