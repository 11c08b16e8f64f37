/*
 * Carries one remote scheduled message; timestamps stay unparsed strings, and text, iv,
 * contentType and mediaUrl may be null.
 */
package app.elsalor.messenger.data.chat.model

data class RemoteScheduledMessage(
    val id: String,
    val scheduledAt: String,
    val createdAt: String,
    val text: String?,
    val iv: String?,
    val contentType: String?,
    val mediaUrl: String?
)
