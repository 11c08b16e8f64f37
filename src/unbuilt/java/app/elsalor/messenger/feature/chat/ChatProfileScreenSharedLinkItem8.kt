/*
 * Composable lazy-list item content that takes the link at the given index and draws it with
 * SharedLinkRow.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.elsalor.messenger.core.common.model.ChatSharedLink

class ChatProfileScreenSharedLinkItem8(
    private val items: List<ChatSharedLink>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val item = items[index]
        SharedLinkRow(item)
    }
}
