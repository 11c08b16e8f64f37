/*
 * Renders the item at a given index as an attachment preview tile numbered from one, casting that
 * item to AttachmentSelection. When an edit callback exists, it passes a click lambda bound to
 * that index.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class IndexedItemContent<T>(
    private val items: List<T>,
    private val onEditAttachment: ((Int) -> Unit)?
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val attachment = items[index] as AttachmentSelection
        // Passing index + 1 makes the first tile show 1. Keying remember on edit and index keeps
        // the same lambda across recompositions until either of them changes.
        AttachmentPreviewTile(
            attachment,
            index + 1,
            onEditAttachment?.let { edit -> remember(edit, index) { { edit(index) } } }
        )
    }
}
