/*
 * Immutable chat-list entry holding display text, unread and presence state, chat kind, role flags
 * and group permissions; callers must pass only the first seven fields, and the rest default.
 */
package app.elsalor.messenger.core.common.model

/**
 * isChannel is computed from type only when not passed, so ChatType.Channel gives true by default,
 * but an explicit argument overrides it and may disagree with type.
 */
data class ChatItem(
    val id: String,
    val name: String,
    val preview: String,
    val timestamp: String,
    val unreadCount: Int,
    val isOnline: Boolean,
    val lastMessageSender: String?,
    val avatarUrl: String? = null,
    val type: ChatType = ChatType.Direct,
    val isPinned: Boolean = false,
    val isMuted: Boolean = false,
    val username: String? = null,
    val description: String? = null,
    val isPublic: Boolean? = null,
    val isChannel: Boolean = type == ChatType.Channel,
    val isAdmin: Boolean = false,
    val isOwner: Boolean = false,
    val membersCount: Int = 0,
    val allowSelfSubscribe: Boolean = false,
    val isPreview: Boolean = false,
    val commentsEnabled: Boolean? = null,
    val permissions: GroupPermissions = GroupPermissions(),
    val isBlocked: Boolean = false
)
