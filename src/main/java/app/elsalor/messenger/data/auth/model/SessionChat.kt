/*
 * Holds one chat as the session sees it: identity, display fields, type flags, membership, last
 * message, unread count and per-user settings.
 */
package app.elsalor.messenger.data.auth.model

/**
 * isSavedMessages matches only a non-preview, non-group, non-channel chat whose chatType is
 * "direct", whose membersCount is 1 and whose otherMembers and otherUserIds are both empty, so the
 * default membersCount of 0 never matches.
 */
data class SessionChat(
    val id: String,
    val name: String,
    val avatar: String,
    val isGroup: Boolean,
    val isChannel: Boolean,
    val chatType: String,
    val otherMembers: List<SessionChatMember>,
    val otherUserIds: List<String> = emptyList(),
    val lastMessage: SessionLastMessage?,
    val unreadCount: Int,
    val createdAtIso: String,
    val lastSeenAtIso: String?,
    val username: String?,
    val isPinned: Boolean,
    val notificationsEnabled: Boolean,
    val isArchived: Boolean = false,
    val description: String? = null,
    val isPublic: Boolean? = null,
    val commentsEnabled: Boolean? = null,
    val isAdmin: Boolean = false,
    val isOwner: Boolean = false,
    val membersCount: Int = 0,
    val allowSelfSubscribe: Boolean = false,
    val isPreview: Boolean = false,
    val discussionChatId: String? = null,
    val discussionTitle: String? = null,
    val isBlockedByMe: Boolean = false,
    /** TTL исчезающих сообщений в секундах. */
    val disappearingTtlSeconds: Int? = null,
)
