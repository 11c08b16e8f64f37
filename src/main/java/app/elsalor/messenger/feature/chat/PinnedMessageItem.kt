/*
 * Draws the pinned message at a given index of items as a SharedPinnedRow and passes onGoToMessage
 * through unchanged. An index outside items throws instead of drawing a row.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.elsalor.messenger.core.common.model.ChatPinnedMessage

class PinnedMessageItem(
    private val items: List<ChatPinnedMessage>,
    private val onGoToMessage: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            val message = items[index]
            SharedPinnedRow(
                message = message,
                onGoToMessage = onGoToMessage,
            )
        }
    }
}
