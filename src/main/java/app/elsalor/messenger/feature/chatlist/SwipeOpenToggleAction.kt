/*
 * Tracks swipe open and close for one chat row so that at most one row is open. Opening stores
 * this chat's id, which replaces any other open row.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.runtime.MutableState

import app.elsalor.messenger.feature.chatlist.model.ChatItem

internal class SwipeOpenToggleAction(
    private val chat: ChatItem,
    private val openSwipeChatId: MutableState<String?>
) : (Boolean) -> Unit {
    override fun invoke(shouldOpen: Boolean) {
            openSwipeChatId.value = if (shouldOpen) {
                chat.id
            } else if (openSwipeChatId.value == chat.id) {
                null
            } else {
                openSwipeChatId.value
            }
        
    }
}
