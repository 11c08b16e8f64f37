/*
 * Describes one uploaded file by its URL, media type, original name and size in bytes.
 */
package app.elsalor.messenger.data.chat.remote

data class UploadedMedia(
    val mediaUrl: String,
    val mediaType: String,
    val originalName: String,
    val sizeBytes: Long,
)
