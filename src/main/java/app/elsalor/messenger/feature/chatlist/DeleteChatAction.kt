/*
 * Records this row's chat in chatToDelete, after first clearing the open swipe id, so one tap
 * updates both states in that order.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.feature.chatlist.model.ChatItem

internal class DeleteChatAction(
    private val chat: ChatItem,
    private val openSwipeChatId: MutableState<String?>,
    private val chatToDelete: MutableState<ChatItem?>
) : () -> Unit {
    override fun invoke() {
        writeOpenSwipeChatId(openSwipeChatId, null)
        writeChatToDelete(chatToDelete, chat)
    }
}
