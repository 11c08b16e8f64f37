/*
 * Groups a chat's shared media, files, links, voice clips and pinned messages; every list defaults
 * to empty.
 */
package app.elsalor.messenger.core.common.model

data class ChatSharedContent(
    val media: List<ChatSharedAttachment> = emptyList(),
    val files: List<ChatSharedAttachment> = emptyList(),
    val links: List<ChatSharedLink> = emptyList(),
    val voice: List<ChatSharedAttachment> = emptyList(),
    val pinned: List<ChatPinnedMessage> = emptyList(),
)
