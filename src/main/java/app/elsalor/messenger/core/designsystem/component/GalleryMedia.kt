package app.elsalor.messenger.core.designsystem.component

/**
 * One image or video in a chat.
 *
 * @param isVideo True when [url] points at a video file.
 * @param messageId Chat message id, or null.
 * @param mimeType Mime type when known.
 * @param fileName File name when known.
 */
data class GalleryMedia(
    val url: String,
    val isVideo: Boolean = false,
    val messageId: String? = null,
    val mimeType: String? = null,
    val fileName: String? = null,
)
