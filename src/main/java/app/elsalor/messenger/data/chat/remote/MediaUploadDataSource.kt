/*
 * Declares attachment uploading, with progress reported through a Float callback and the result
 * returned as UploadedMedia.
 */
package app.elsalor.messenger.data.chat.remote

import android.net.Uri
import java.io.InputStream

interface MediaUploadDataSource {
    suspend fun uploadFile(
        chatId: String,
        uri: Uri,
        mimeType: String,
        onProgress: (Float) -> Unit,
    ): UploadedMedia

    /**
     * Implementations that don't override this throw UnsupportedOperationException; sizeBytes
     * defaults to -1.
     */
    suspend fun uploadSource(
        mimeType: String,
        fileName: String,
        sizeBytes: Long = -1,
        onProgress: (Float) -> Unit = {},
        open: () -> InputStream,
    ): UploadedMedia = throw UnsupportedOperationException()
}
