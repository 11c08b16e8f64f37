/*
 * Simulates an upload: it waits about one second, reports progress in steps, and returns media
 * built from a random UUID.
 */
package app.elsalor.messenger.data.chat.remote

import android.net.Uri
import java.util.UUID
import kotlinx.coroutines.delay

class StubMediaUploadDataSource : MediaUploadDataSource {
    override suspend fun uploadFile(
        chatId: String,
        uri: Uri,
        mimeType: String,
        onProgress: (Float) -> Unit,
    ): UploadedMedia {
        // Five 200 ms steps report 0.2, 0.4, 0.6, 0.8 and 1.0.
        repeat(5) { step ->
            delay(200)
            onProgress((step + 1) / 5f)
        }
        // Each call builds a fresh URL; sizeBytes is -1 because the uri is never read, and the
        // name falls back to "attachment".
        return UploadedMedia(
            mediaUrl = "https://cdn.chat-media.example/media/${UUID.randomUUID()}",
            mediaType = mimeType,
            originalName = uri.lastPathSegment ?: "attachment",
            sizeBytes = -1L,
        )
    }
}
