/*
 * Immutable value pairing a pinned message's id with its sender, text and timestamp, compared by
 * value.
 */
package app.elsalor.messenger.core.common.model

data class ChatPinnedMessage(
    val messageId: String,
    val senderName: String,
    val text: String,
    val timestamp: Long
)
