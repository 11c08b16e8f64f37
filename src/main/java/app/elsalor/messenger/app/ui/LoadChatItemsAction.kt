/*
 * Maps each chat in the session to a ChatItem for the chat list, using the context to build
 * preview text.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import app.elsalor.messenger.core.common.model.ChatItem
import app.elsalor.messenger.data.auth.model.AuthenticatedSession

class LoadChatItemsAction(
    private val session: AuthenticatedSession,
    private val context: Context,
) {
    suspend operator fun invoke(): List<ChatItem> {
        // Groups and channels show their own avatar and direct chats show the peer's avatar; a
        // blank avatar becomes null. The username falls back to the direct peer's username.
        return session.chats.map { chat ->
            ChatItem(
                chat.id,
                chat.name,
                chat.toPreviewText(context),
                "",
                chat.unreadCount,
                false,
                null,
                if (chat.isGroup || chat.isChannel) chat.avatar.takeIf { it.isNotBlank() }
                    else chat.directPeer()?.avatar?.takeIf { it.isNotBlank() },
                username = chat.username ?: chat.directPeer()?.username,
                isChannel = chat.isChannel,
                isAdmin = chat.isAdmin,
                isOwner = chat.isOwner,
                membersCount = chat.membersCount,
                allowSelfSubscribe = chat.allowSelfSubscribe,
                commentsEnabled = chat.commentsEnabled,
            )
        }
    }
}
