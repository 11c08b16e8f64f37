/*
 * Composable lazy-list item content that takes the pinned message at the given index and draws it
 * with SharedPinnedRow, passing along the callback for going to that message.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.elsalor.messenger.core.common.model.ChatPinnedMessage

class ChatProfileScreenPinnedMessageItem16(
    private val items: List<ChatPinnedMessage>,
    private val onGoToMessage: (ChatPinnedMessage) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        SharedPinnedRow(item, onGoToMessage)
    }
}
