/*
 * Toggles a chat's mute state from its swipe actions. It closes the open swipe first, then sends
 * the opposite of the chat's current muted flag.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.feature.chatlist.model.ChatItem

internal class MuteChatAction(
    private val muteChat: (String, Boolean) -> Unit,
    private val chat: ChatItem,
    private val openSwipeChatId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
            openSwipeChatId.value = null
            muteChat(chat.id, !chat.isMuted)
    }
}
