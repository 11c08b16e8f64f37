/*
 * Holds the sender name and text of a forwarded message's source.
 */
package app.elsalor.messenger.core.common.model

data class ForwardedMessageInfo(
    val originalSenderName: String,
    val originalText: String,
)
