/*
 * Models one chat-list row as an immutable data class holding display text, an unread count and
 * status flags.
 */
package app.elsalor.messenger.feature.chatlist.model

/**
 * The first seven fields are required; the rest default to null or false.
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
    val username: String? = null,
    val isGroup: Boolean = false,
    val isChannel: Boolean = false,
    val isPinned: Boolean = false,
    val isMuted: Boolean = false,
    val isBlocked: Boolean = false,
    val isLastMessageOutgoing: Boolean = false,
    val isLastMessageRead: Boolean = false,
    val isDraft: Boolean = false,
    val isArchived: Boolean = false,
)
