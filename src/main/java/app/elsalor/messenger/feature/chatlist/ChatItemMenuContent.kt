/*
 * Builds the drop-down menu entries for one chat. Pin and mute entries appear only when their
 * callbacks are non-null, and delete always appears. Each click handler comes from a helper that
 * is given contextMenuChat. Each handler is remembered with the callback and chat as keys, so it
 * is rebuilt only when one of them changes.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.elsalor.messenger.feature.chatlist.model.ChatItem

// Entries of the long-press context menu for a chat; the archive entry is shown only when archiving is supported.
@Composable
internal fun ColumnScope.ChatItemMenuContent(
    onArchiveChat: ((String, Boolean) -> Unit)?,
    chat: ChatItem,
    onPinChat: ((String, Boolean) -> Unit)?,
    onMuteChat: ((String, Boolean) -> Unit)?,
    contextMenuChat: MutableState<ChatItem?>,
    chatToDelete: MutableState<ChatItem?>,
) {
    // The archive label and icon are derived from the chat, as are the mute label and icon.
    if (onArchiveChat != null) {
        DropdownMenuItem(text = archiveMenuText(chat), onClick = remember(onArchiveChat, chat) { archiveChatClick(onArchiveChat, chat, contextMenuChat) }, leadingIcon = archiveMenuIcon(chat))
    }
    if (onPinChat != null) {
        val pinClick = remember(onPinChat, chat) { pinChatClick(onPinChat, chat, contextMenuChat) }
        DropdownMenuItem(text = pinMenuText(chat), onClick = pinClick, leadingIcon = pinMenuIcon())
    }
    if (onMuteChat != null) {
        val muteClick = remember(onMuteChat, chat) { muteChatClick(onMuteChat, chat, contextMenuChat) }
        DropdownMenuItem(text = muteMenuText(chat), onClick = muteClick, leadingIcon = muteMenuIcon(chat))
    }
    // Delete has no callback parameter, so its handler is keyed on the chat alone, and its helper
    // also receives chatToDelete.
    val deleteClick = remember(chat) { deleteChatClick(chat, contextMenuChat, chatToDelete) }
    DropdownMenuItem(text = deleteMenuText(), onClick = deleteClick, leadingIcon = deleteMenuIcon())
}
