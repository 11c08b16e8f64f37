/*
 * Passes this row's chat to writeContextMenuChat as the new context-menu chat, without checking
 * the current value.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.feature.chatlist.model.ChatItem

internal class ContextMenuOpenAction(
    private val chat: ChatItem,
    private val contextMenuChat: MutableState<ChatItem?>
) : () -> Unit {
    override fun invoke() {
        writeContextMenuChat(contextMenuChat, chat)
    }
}
