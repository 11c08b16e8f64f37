/*
 * Holds one chat member's identity, display details and optional last-seen text, compared by
 * value.
 */
package app.elsalor.messenger.data.auth.model

data class SessionChatMember(
    val id: String,
    val username: String?,
    val displayName: String,
    val avatar: String,
    val lastSeenAtIso: String?,
)
