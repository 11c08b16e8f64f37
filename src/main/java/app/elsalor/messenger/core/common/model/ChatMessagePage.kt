/*
 * Groups a batch of messages; both paging flags default to false.
 */
package app.elsalor.messenger.core.common.model

data class ChatMessagePage(
    val messages: List<ChatMessage>,
    val hasOlder: Boolean = false,
    val hasNewer: Boolean = false,
)
