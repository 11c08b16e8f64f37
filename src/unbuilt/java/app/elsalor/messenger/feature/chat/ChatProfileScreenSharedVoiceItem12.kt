/*
 * Composable lazy-list item content that takes the attachment at the given index and draws it with
 * SharedVoiceRow.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.elsalor.messenger.core.common.model.ChatSharedAttachment

class ChatProfileScreenSharedVoiceItem12(
    private val items: List<ChatSharedAttachment>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val item = items[index]
        SharedVoiceRow(item)
    }
}
