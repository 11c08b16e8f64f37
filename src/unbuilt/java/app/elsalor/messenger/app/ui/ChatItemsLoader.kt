/*
 * Maps each chat held by an authenticated session to a chat-list item, using the context to build
 * the preview text.
 */
package app.elsalor.messenger.app.ui

import android.content.Context

import app.elsalor.messenger.core.common.model.ChatItem
import app.elsalor.messenger.data.auth.model.AuthenticatedSession

internal class ChatItemsLoader(
    private val session: AuthenticatedSession,
    private val context: Context
) {
    /**
     * Each item gets an empty time, favourite set to false and a null last message id. The
     * username falls back to the direct peer's username when the chat has none.
     */
    suspend operator fun invoke(): List<ChatItem> = session.chats.map { chat ->
        ChatItem(
            id = chat.id,
            title = chat.name,
            preview = chat.toPreviewText(context),
            time = "",
            unreadCount = chat.unreadCount,
            isFavourite = false,
            lastMessageId = null,
            avatarUrl = when {
                // A chat that is neither a group nor a channel uses its peer's avatar, and other
                // chats use their own. A blank value becomes null.
                !chat.isGroup && !chat.isChannel -> chat.directPeer()?.avatar?.takeIf { it.isNotBlank() }
                else -> chat.avatar.takeIf { it.isNotBlank() }
            },
            isChannel = chat.isChannel,
            isAdmin = chat.isAdmin,
            isOwner = chat.isOwner,
            membersCount = chat.membersCount,
            allowSelfSubscribe = chat.allowSelfSubscribe,
            username = chat.username ?: chat.directPeer()?.username,
            commentsEnabled = chat.commentsEnabled
        )
    }
}
