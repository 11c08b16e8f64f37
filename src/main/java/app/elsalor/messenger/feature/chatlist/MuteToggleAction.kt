/*
 * Clears the open swipe id, then asks muteChat to flip this chat's muted flag. For example, a chat
 * with isMuted true is sent false.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.feature.chatlist.model.ChatItem

private class MuteToggleAction(
    private val muteChat: (String, Boolean) -> Unit,
    private val chat: ChatItem,
    private val openSwipeChatId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        writeOpenSwipeChatId(openSwipeChatId, null)
        muteChat(chat.id, !chat.isMuted)
    }
}
