/*
 * Names a chat and an optional peer as a target, and says whether sending is unencrypted.
 */
package app.elsalor.messenger.data.chat.outbox

data class OutboxDestination(
    val chatId: String,
    val peerId: String?,
    val unencrypted: Boolean = false,
)
