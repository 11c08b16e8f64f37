/*
 * Handles a tap on a chat row. If this row's id is the open swipe id, the tap clears it instead of
 * opening the chat.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.feature.chatlist.model.ChatItem

private class ChatRowClickAction(
    private val chat: ChatItem,
    private val onChatClick: (ChatItem) -> Unit,
    private val openSwipeChatId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        when (readOpenSwipeChatId(openSwipeChatId)) {
            chat.id -> writeOpenSwipeChatId(openSwipeChatId, null)
            else -> onChatClick(chat)
        }
    }
}
