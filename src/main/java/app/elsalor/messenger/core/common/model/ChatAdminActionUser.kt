/*
 * Immutable user snapshot used as actor or target of an admin action; the avatar may be absent.
 */
package app.elsalor.messenger.core.common.model

data class ChatAdminActionUser(
    val id: String,
    val username: String,
    val displayName: String,
    val avatarUrl: String?
)
