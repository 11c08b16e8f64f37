/*
 * Lists the media categories, each with a folder name used for the cache directories and a label
 * for display. It also maps a MIME type plus an optional file name onto one category. The rules
 * sit in a single when in fixed priority order, so the first rule that matches decides.
 */
package app.elsalor.messenger.core.mediacache

import java.util.Locale

enum class MediaKind(
    val directoryName: String,
    val displayName: String,
) {
    Image(directoryName = "image", displayName = "Images"),
    Video(directoryName = "video", displayName = "Videos"),
    Audio(directoryName = "audio", displayName = "Audio"),
    Voice(directoryName = "voice", displayName = "Voice"),
    Sticker(directoryName = "sticker", displayName = "Stickers"),
    Document(directoryName = "document", displayName = "Documents"),
    Other(directoryName = "other", displayName = "Other"),
    ;

    companion object {
        /**
         * Never fails: a null or blank MIME type falls through to Other, unless the file name ends
         * in .ogg or .opus, which gives Voice.
         */
        fun fromMimeType(mimeType: String?, fileName: String? = null): MediaKind {
            // Trims and lowercases with Locale.US, so " Image/PNG " still matches image/, and null
            // becomes an empty string.
            val normalizedMimeType = mimeType?.trim()?.lowercase(Locale.US).orEmpty()
            val normalizedFileName = fileName?.trim()?.lowercase(Locale.US).orEmpty()
            return when {
                // Checked before the generic rules so this type is not caught by the Document
                // fallback.
                normalizedMimeType == "application/x-sticker" -> Sticker
                normalizedMimeType.startsWith("image/") -> Image
                normalizedMimeType.startsWith("video/") -> Video
                // Ogg/Opus audio is treated as a voice message.
                normalizedMimeType.startsWith("audio/ogg") ||
                    normalizedMimeType.startsWith("audio/opus") ||
                    normalizedFileName.endsWith(".ogg") ||
                    normalizedFileName.endsWith(".opus") -> Voice
                // Reached only by audio the voice rule did not claim, e.g. audio/mpeg with the
                // file name song.mp3.
                normalizedMimeType.startsWith("audio/") -> Audio
                // Generic binary data goes to Other rather than Document.
                normalizedMimeType == "application/octet-stream" -> Other
                // Any other non-blank type, such as application/pdf, counts as a document.
                normalizedMimeType.isNotBlank() -> Document
                else -> Other
            }
        }
    }
}
