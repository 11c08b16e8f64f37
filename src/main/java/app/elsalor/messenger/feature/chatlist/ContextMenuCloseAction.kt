/*
 * Clears the context-menu chat only if it is this row's chat, matched by id. A menu held for
 * another chat, or no menu at all, stays as is.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.feature.chatlist.model.ChatItem

internal class ContextMenuCloseAction(
    private val chat: ChatItem,
    private val contextMenuChat: MutableState<ChatItem?>
) : () -> Unit {
    override fun invoke() {
        when (readContextMenuChat(contextMenuChat)?.id) {
            chat.id -> writeContextMenuChat(contextMenuChat, null)
        }
    }
}
