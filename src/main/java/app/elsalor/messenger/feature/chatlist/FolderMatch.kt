/*
 * Decides whether a chat belongs to a folder, using its chat-id lists first and then its type
 * rules.
 */
package app.elsalor.messenger.feature.chatlist

import app.elsalor.messenger.core.common.model.ChatFolder
import app.elsalor.messenger.feature.chatlist.model.ChatItem

fun chatMatchesFolder(chat: ChatItem, folder: ChatFolder): Boolean {
    // Checked first, so an excluded chat stays out even if it is also listed as included.
    if (chat.id in folder.rules.excludeChatIds) return false
    if (chat.id in folder.rules.includeChatIds) return true

    // Any one matching type is enough, while unknown types and an empty list match nothing. An
    // unread channel matches ["groups","unread"] through "unread".
    return folder.rules.include.any { type ->
        when (type) {
            "all" -> true
            "unread" -> chat.unreadCount > 0
            "groups" -> chat.isGroup && !chat.isChannel
            "channels" -> chat.isChannel
            "contacts" -> !chat.isGroup && !chat.isChannel
            else -> false
        }
    }
}
