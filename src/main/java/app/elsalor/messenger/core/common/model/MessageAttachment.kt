/*
 * Describes an attachment's kind, location, MIME type, size and file name.
 */
package app.elsalor.messenger.core.common.model

data class MessageAttachment(
    val type: AttachmentType,
    val url: String,
    val mimeType: String,
    val sizeBytes: Long,
    val fileName: String,
    val isRoundVideo: Boolean = false,
)
