/*
 * Describes one shared attachment, tied to its message, with a video flag.
 */
package app.elsalor.messenger.core.common.model

data class ChatSharedAttachment(
    val messageId: String,
    val url: String,
    val mimeType: String,
    val fileName: String,
    val timestamp: Long,
    val isVideo: Boolean,
)
