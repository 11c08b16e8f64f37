/*
 * Normalizes attachment media types to MIME strings, detects round videos by media type or file
 * name, and maps a MIME type to an attachment category.
 */
@file:JvmName("MessageAttachmentKt")

package app.elsalor.messenger.core.common.model

fun normalizeAttachmentMimeType(mediaType: String): String {
    val normalized = mediaType.trim().lowercase()
    return when {
        normalized.isEmpty() -> "application/octet-stream"
        isRoundVideoMediaType(normalized) -> "video/*"
        normalized.contains('/') -> normalized
        normalized == "audio" -> "audio/*"
        normalized == "image" -> "image/*"
        normalized == "video" -> "video/*"
        else -> "application/octet-stream"
    }
}

fun isRoundVideoMediaType(mediaType: String?): Boolean {
    val normalized = mediaType?.trim()?.lowercase().orEmpty()
    return normalized == "round-video" ||
        normalized == "round_video" ||
        normalized == "video/mp4+round" ||
        normalized == "application/x-round-video"
}

fun isRoundVideoFileName(fileName: String?): Boolean {
    // Only the last path segment counts, so "clips/Round-Video-1.mp4" matches.
    val normalized = fileName?.trim()?.substringAfterLast('/')?.lowercase().orEmpty()
    return normalized.startsWith("round-video-")
}

/**
 * Prefix matching is case-sensitive, so pass a normalized type; anything else, including
 * "application/octet-stream", maps to File.
 */
fun attachmentTypeFromMime(mimeType: String): AttachmentType = when {
    mimeType.startsWith("image/") -> AttachmentType.Image
    mimeType.startsWith("video/") -> AttachmentType.Video
    mimeType.startsWith("audio/") -> AttachmentType.Audio
    else -> AttachmentType.File
}
