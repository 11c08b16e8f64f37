/*
 * Adds or removes one chat id in the shared included-chat set, chosen by the selected flag
 * captured at construction.
 */
package app.elsalor.messenger.feature.chatlist

import androidx.compose.runtime.MutableState
import app.elsalor.messenger.feature.chatlist.model.ChatItem

internal class ToggleChatSelectionAction(
    private val selected: Boolean,
    private val chat: ChatItem,
    private val includeChatIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // A new set is assigned rather than mutated, so state readers see the change; removing an
        // absent id changes nothing.
        includeChatIds.value = if (selected) includeChatIds.value - chat.id
        else includeChatIds.value + chat.id
    }
}
