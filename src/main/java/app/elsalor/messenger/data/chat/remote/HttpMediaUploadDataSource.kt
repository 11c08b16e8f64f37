/*
 * Uploads one chat attachment to the server's /upload endpoint as a multipart/form-data POST and
 * turns the JSON reply into an UploadedMedia. uploadFile reads the name, size and MIME type of a
 * content Uri through the ContentResolver, then hands off to uploadSource with a lazy opener for
 * the stream. uploadSource can also be called directly with any stream source. Both switch to
 * Dispatchers.IO, so callers may use them from the main thread. The body is streamed in chunked
 * mode, with progress reported as a 0..1 fraction and cancellation checked between buffer reads.
 */
package app.elsalor.messenger.data.chat.remote

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import app.elsalor.messenger.core.common.time.responseCodeTrackingServerTime
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class HttpMediaUploadDataSource(
    context: Context,
    baseApiUrl: String,
    private val token: String
) : MediaUploadDataSource {

    /**
     * sizeBytes is -1 when resolveMetadata could not learn the size.
     */
    private data class UploadMetadata(
        val displayName: String,
        val mimeType: String,
        val sizeBytes: Long
    )

    private val appContext = context.applicationContext
    private val contentResolver: ContentResolver = appContext.contentResolver
    /**
     * Trimming whitespace and every trailing slash lets buildUrl add exactly one slash, so a base
     * of "x/api//" with "/upload" gives "x/api/upload".
     */
    private val apiBaseUrl = baseApiUrl.trim().trimEnd('/')

    override suspend fun uploadFile(
        chatId: String,
        uri: Uri,
        mimeType: String,
        onProgress: (Float) -> Unit
    ): UploadedMedia = withContext(Dispatchers.IO) {
        // Metadata is resolved before the stream is opened, so the size limit in uploadSource uses
        // the provider's size, and an unknown size of -1 passes that check.
        val metadata = resolveMetadata(uri, mimeType)
        uploadSource(
            mimeType = metadata.mimeType,
            fileName = metadata.displayName,
            sizeBytes = metadata.sizeBytes,
            onProgress = onProgress
        ) {
            // A provider that returns no stream turns into an IOException here, thrown only once
            // the upload has begun.
            contentResolver.openInputStream(uri) ?: throw IOException("Cannot open attachment")
        }
    }

    override suspend fun uploadSource(
        mimeType: String,
        fileName: String,
        sizeBytes: Long,
        onProgress: (Float) -> Unit,
        open: () -> InputStream
    ): UploadedMedia = withContext(Dispatchers.IO) {
        // On the uploadFile path the name already went through ensureExtension, so it comes back
        // unchanged.
        val metadata = UploadMetadata(
            displayName = ensureExtension(fileName, mimeType),
            mimeType = mimeType,
            sizeBytes = sizeBytes
        )
        // Attachments above 250 MiB are rejected before any network call.
        if (sizeBytes > 262_144_000L) {
            throw AttachmentTooLargeException()
        }
        Log.d(TAG, "Upload start: name=${metadata.displayName}, mime=${metadata.mimeType}, size=${metadata.sizeBytes}")
        // The random UUID makes it unlikely that the boundary text also appears inside the file
        // bytes.
        val boundary = "----ElsalorUpload${UUID.randomUUID()}"
        val uploadUrl = buildUrl("/upload")
        Log.d(TAG, "Upload URL: $uploadUrl")
        val connection = (URL(uploadUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = UPLOAD_READ_TIMEOUT_MS
            doInput = true
            doOutput = true
            useCaches = false
            // Chunked mode sends the body without knowing its length up front, which matters when
            // the size is -1, and writes it out in 64 KiB chunks.
            setChunkedStreamingMode(UPLOAD_CHUNK_SIZE)
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }
        val multipartHeader = buildString {
            append("--").append(boundary).append("\r\n")
            // The header is encoded as UTF-8 below, so a non-ASCII file name goes out as raw UTF-8
            // bytes.
            append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(escapeQuotes(metadata.displayName)).append("\"\r\n")
            append("Content-Type: ").append(metadata.mimeType).append("\r\n\r\n")
        }.toByteArray(Charsets.UTF_8)
        val multipartFooter = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)

        onProgress(0f)
        connection.withCancellableUpload {
            connection.outputStream.buffered().use { outputStream ->
                outputStream.write(multipartHeader)
                LimitedAttachmentInputStream(open()).use { inputStream ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var uploadedBytes = 0L
                    while (true) {
                        // ensureActive throws CancellationException once the coroutine is
                        // cancelled, which ends the copy loop.
                        currentCoroutineContext().ensureActive()
                        val read = inputStream.read(buffer)
                        // read returns -1 at end of stream, and a result of 0 is also taken as the
                        // end.
                        if (read <= 0) break
                        outputStream.write(buffer, 0, read)
                        uploadedBytes += read
                        // For example, 3,000,000 of 12,000,000 bytes reports 0.25. coerceIn caps
                        // the value at 1 if the stream yields more than the declared size.
                        if (metadata.sizeBytes > 0L) {
                            onProgress((uploadedBytes.toFloat() / metadata.sizeBytes.toFloat()).coerceIn(0f, 1f))
                        }
                    }
                }
                // The closing boundary must follow the file bytes, or the server sees an
                // unterminated multipart body.
                outputStream.write(multipartFooter)
                outputStream.flush()
            }

            // The response is read only after use has closed the request stream.
            val responseCode = connection.responseCodeTrackingServerTime(token)
            val body = readBody(connection, responseCode)
            Log.d(TAG, "Upload response: code=$responseCode, body=$body")
            // On a non-2xx status, the server's "error" field becomes the exception message, and
            // the status-code text is used only when that field is missing.
            if (responseCode !in SUCCESS_RANGE) {
                Log.e(TAG, "Upload failed: code=$responseCode, body=$body")
                throw IOException(
                    extractErrorMessage(body)
                        ?: "Загрузка не удалась, статус $responseCode."
                )
            }

            val root = try {
                JSONObject(body)
            } catch (exception: JSONException) {
                throw IOException("Upload response was not valid JSON.", exception)
            }
            // optString returns "" for a missing key, so isBlank catches both an absent and an
            // empty URL.
            val mediaUrl = root.optString("mediaUrl")
            if (mediaUrl.isBlank()) {
                throw IOException("Upload response did not include a media URL.")
            }
            // Progress reaches 1 only after a valid URL has been read, so failures leave the last
            // fraction reported.
            onProgress(1f)
            // The server's type and name take precedence. The size always comes from local
            // metadata and may be -1.
            UploadedMedia(
                mediaUrl = mediaUrl,
                mediaType = root.optString("mediaType").ifBlank { metadata.mimeType },
                originalName = root.optString("originalName").ifBlank { metadata.displayName },
                sizeBytes = metadata.sizeBytes
            )
        }
    }

    private fun buildUrl(path: String): String {
        val normalized = if (path.startsWith('/')) path else "/$path"
        return "$apiBaseUrl$normalized"
    }

    /**
     * Only the first cursor row is read. A missing column, where the index is -1, or a null value
     * falls back to the defaults.
     */
    private fun resolveMetadata(uri: Uri, fallbackMimeType: String): UploadMetadata {
        var displayName: String? = null
        var sizeBytes = -1L
        contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null
        )?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (cursor.moveToFirst()) {
                displayName = if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                    cursor.getString(nameIndex)
                } else {
                    null
                }
                sizeBytes = if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    cursor.getLong(sizeIndex)
                } else {
                    -1L
                }
            }
        }
        // When the query gives no size, the asset descriptor length is tried, and a negative
        // length keeps -1.
        if (sizeBytes < 0L) {
            sizeBytes = contentResolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
                descriptor.length.takeIf { it >= 0L }
            } ?: -1L
        }
        // The provider's type wins over the caller's mimeType. The name falls back to the last
        // path segment, then to "attachment".
        val resolvedMime = contentResolver.getType(uri)?.takeIf { it.isNotBlank() } ?: fallbackMimeType
        val resolvedName = displayName ?: uri.lastPathSegment ?: "attachment"
        return UploadMetadata(
            displayName = ensureExtension(resolvedName, resolvedMime),
            mimeType = resolvedMime,
            sizeBytes = sizeBytes
        )
    }

    private fun readBody(connection: HttpURLConnection, responseCode: Int): String {
        // A non-2xx status is read from errorStream. A null stream yields an empty body.
        val stream = if (responseCode in SUCCESS_RANGE) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        return stream?.bufferedReader()?.use { reader ->
            reader.readText()
        }.orEmpty()
    }

    private fun extractErrorMessage(responseBody: String): String? {
        if (responseBody.isBlank()) return null
        return try {
            // A JSON body without an "error" key yields "", which becomes null.
            JSONObject(responseBody).optString("error").trim().takeIf { it.isNotBlank() }
        } catch (_: JSONException) {
            null
        }
    }

    private fun ensureExtension(name: String, mimeType: String): String {
        // The dot must be neither the first nor the last character. "scan" with image/png becomes
        // "scan.png", "report.pdf" is kept, and ".profile" counts as having no extension.
        val hasExtension = name.lastIndexOf('.').let { it > 0 && it < name.length - 1 }
        if (hasExtension) return name
        // An unknown MIME type leaves the name without an extension.
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: return name
        return "$name.$extension"
    }

    /**
     * Dropping CR and LF keeps the name on one header line, and escaping quotes keeps the quoted
     * filename parameter intact.
     */
    private fun escapeQuotes(value: String): String = value
        .replace("\r", "")
        .replace("\n", "")
        .replace("\"", "\\\"")

    private companion object {
        const val TAG = "ElsalorUpload"
        const val CONNECT_TIMEOUT_MS = 30_000
        const val READ_TIMEOUT_MS = 30_000
        // The read timeout of five minutes covers the wait for the server's reply after a large
        // body has been sent.
        const val UPLOAD_READ_TIMEOUT_MS = 300_000
        const val UPLOAD_CHUNK_SIZE = 64 * 1024
        val SUCCESS_RANGE = 200..299
    }
}
