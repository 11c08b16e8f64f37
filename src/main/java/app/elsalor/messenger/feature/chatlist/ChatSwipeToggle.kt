package app.elsalor.messenger.feature.chatlist

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.feature.chatlist.model.ChatItem

private class ChatSwipeToggle(
    private val chat: ChatItem,
    private val openSwipeChatId: MutableState<String?>
) : (Boolean) -> Unit {
    override fun invoke(open: Boolean) {
        // Closing only clears the open row when it is this chat.
        val next = when {
            // Opening a row replaces any other open row, so at most one stays open.
            open -> chat.id
            else -> readOpenSwipeChatId(openSwipeChatId).takeIf { it != chat.id }
        }
        writeOpenSwipeChatId(openSwipeChatId, next)
    }
}
