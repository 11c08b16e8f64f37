/*
 * Sorts a list of chat messages into shared-content buckets in one pass and returns each bucket
 * newest first. One message can land in several buckets at once: pinned, one attachment bucket
 * chosen by its type, and one link entry per URL found in its text. Pinned entries whose text is
 * blank get a fixed placeholder label instead.
 */
@file:JvmName("ChatSharedContentKt")

package app.elsalor.messenger.core.common.model

fun List<ChatMessage>.toChatSharedContent(): ChatSharedContent {
    val media = mutableListOf<ChatSharedAttachment>()
    val files = mutableListOf<ChatSharedAttachment>()
    val links = mutableListOf<ChatSharedLink>()
    val voice = mutableListOf<ChatSharedAttachment>()
    val pinned = mutableListOf<ChatPinnedMessage>()

    for (message in this) {
        if (message.isPinned) {
            pinned += ChatPinnedMessage(
                message.id,
                message.senderName,
                message.text.ifBlank { "Вложение" },
                message.timestamp,
            )
        }
        // Attachments with a blank URL are left out of every bucket.
        message.attachment?.let { attachment ->
            if (attachment.url.isBlank()) return@let
            // A File-type attachment with a video/ MIME type is flagged as video, yet it still
            // goes into files.
            val isVideo = attachment.type == AttachmentType.Video || attachment.mimeType.startsWith("video/")
            val shared = ChatSharedAttachment(
                messageId = message.id,
                url = attachment.url,
                mimeType = normalizeAttachmentMimeType(attachment.mimeType),
                fileName = attachment.fileName,
                timestamp = message.timestamp,
                isVideo = isVideo,
            )
            when (attachment.type) {
                AttachmentType.Image, AttachmentType.Video -> media += shared
                AttachmentType.Audio -> voice += shared
                AttachmentType.File -> files += shared
            }
        }
        extractHttpLinks(message.text).forEach { url ->
            links += ChatSharedLink(
                messageId = message.id,
                url = url,
                timestamp = message.timestamp,
            )
        }
    }

    // Links are deduplicated by URL and message id together, so the same URL in two messages is
    // kept twice, but a repeat within one message is kept once.
    return ChatSharedContent(
        media = media.sortedByDescending { it.timestamp },
        files = files.sortedByDescending { it.timestamp },
        links = links.distinctBy { it.url to it.messageId }.sortedByDescending { it.timestamp },
        voice = voice.sortedByDescending { it.timestamp },
        pinned = pinned.sortedByDescending { it.timestamp },
    )
}

private fun extractHttpLinks(text: String): List<String> {
    if (text.isBlank()) return emptyList()
    return HttpUrlRegex.findAll(text)
        .map { it.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']') }
        .filter { it.length > 8 }
        .toList()
}

/**
 * A match stops at whitespace, angle brackets, parentheses or square brackets.
 */
private val HttpUrlRegex = Regex("""https?://[^\s<>()\[\]]+""")
