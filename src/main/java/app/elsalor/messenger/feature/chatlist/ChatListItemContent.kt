/*
 * Draws one chat list row: a swipeable chat item with a dropdown context menu anchored over it.
 * The instance serves as lazy-list item content and reads the chat at the given index from items.
 * The open swipe actions, the open menu and the pending delete are MutableState values shared by
 * all rows, so each names at most one chat at a time.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.elsalor.messenger.feature.chatlist.model.ChatItem

internal class ChatListItemContent(
    private val items: List<ChatItem>,
    private val onChatClick: (ChatItem) -> Unit,
    private val onPinChat: ((String, Boolean) -> Unit)?,
    private val onMuteChat: ((String, Boolean) -> Unit)?,
    private val onDeleteChat: ((String) -> Unit)?,
    private val openSwipeChatId: MutableState<String?>,
    private val contextMenuChat: MutableState<ChatItem?>,
    private val chatToDelete: MutableState<ChatItem?>,
    private val onArchiveChat: ((String, Boolean) -> Unit)?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val chat = items[index]
        Box(
            modifier = with(itemScope) { Modifier.animateItem() },
            contentAlignment = Alignment.TopStart,
        ) {
            // Callbacks are remembered keyed on the chat, so they are rebuilt only when the row's
            // item changes. A row shows its actions only when openSwipeChatId equals its id: with
            // "a" stored, only row "a" is open. A null onPinChat, onMuteChat or onDeleteChat
            // leaves that action null. For delete, onDeleteChat only decides whether the action is
            // offered, and the request itself goes through chatToDelete.
            SwipeableChatListItem(
                item = chat,
                isActionsOpen = openSwipeChatId.value == chat.id,
                onActionsOpenChange = remember(chat) { swipeOpenToggle(chat, openSwipeChatId) },
                onClick = remember(chat, onChatClick) { chatClickAction(chat, onChatClick, openSwipeChatId) },
                onLongClick = remember(chat) { contextMenuOpen(chat, contextMenuChat) },
                onPin = onPinChat?.let { onPin -> remember(onPin, chat) { pinChatAction(onPin, chat, openSwipeChatId) } },
                onMute = onMuteChat?.let { onMute -> remember(onMute, chat) { muteChatAction(onMute, chat, openSwipeChatId) } },
                onDeleteRequest = onDeleteChat?.let { remember(chat) { deleteChatAction(chat, openSwipeChatId, chatToDelete) } },
            )
            // Expanded only for the row whose id matches contextMenuChat; a null value keeps every
            // row's menu closed.
            DropdownMenu(
                expanded = contextMenuChat.value?.id == chat.id,
                onDismissRequest = remember(chat) { contextMenuDismiss(chat, contextMenuChat) },
                shape = RoundedCornerShape(14.dp),
            ) {
                ChatItemMenuContent(
                    chat = chat,
                    onPinChat = onPinChat,
                    onMuteChat = onMuteChat,
                    onArchiveChat = onArchiveChat,
                    contextMenuChat = contextMenuChat,
                    chatToDelete = chatToDelete,
                )
            }
        }
    }
}
