/*
 * Handles a tap on a chat row. If this row's swipe actions are open, the tap closes them instead
 * of opening the chat.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.feature.chatlist.model.ChatItem

internal class ChatClickAction(
    private val chat: ChatItem,
    private val onChatClick: (ChatItem) -> Unit,
    private val openSwipeChatId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (openSwipeChatId.value == chat.id) {
            openSwipeChatId.value = null
        } else {
            onChatClick(chat)
        }
    }
}
