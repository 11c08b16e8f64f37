/*
 * Click handler that flips one chat's membership in includeChatIds by assigning a new set to the
 * state.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.runtime.MutableState
import app.elsalor.messenger.feature.chatlist.model.ChatItem

private class ToggleChatSelection(
    private val selected: Boolean,
    private val chat: ChatItem,
    private val includeChatIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // When selected is true, chat.id is removed; otherwise it is added, and set semantics make
        // repeats harmless.
        includeChatIds.value =
            if (selected) {
                includeChatIds.value - chat.id
            } else {
                includeChatIds.value + chat.id
            }
    }
}
