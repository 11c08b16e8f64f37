/*
 * Clears the open swipe id, then asks pinChat to flip the pin. For example, a chat with isPinned
 * false is sent true.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.feature.chatlist.model.ChatItem

private class PinToggleAction(
    private val pinChat: (String, Boolean) -> Unit,
    private val chat: ChatItem,
    private val openSwipeChatId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        writeOpenSwipeChatId(openSwipeChatId, null)
        pinChat(chat.id, !chat.isPinned)
    }
}
