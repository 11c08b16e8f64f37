/*
 * Records one URL found in a message's text, with its timestamp.
 */
package app.elsalor.messenger.core.common.model

data class ChatSharedLink(
    val messageId: String,
    val url: String,
    val timestamp: Long,
)
