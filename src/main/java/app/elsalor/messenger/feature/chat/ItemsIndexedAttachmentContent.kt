/*
 * Draws one list attachment as a preview tile, binding the optional edit callback to its index.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class ItemsIndexedAttachmentContent(
    private val items: List<AttachmentSelection>,
    private val onEditAttachment: ((Int) -> Unit)?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val attachment = items[index]
        // Remembering on callback and index reuses one lambda across recompositions; a null
        // callback leaves onEdit null.
        val onEdit = onEditAttachment?.let { callback ->
            remember(callback, index) { { callback(index) } }
        }
        AttachmentPreviewTile(
            selection = attachment,
            index = index + 1,
            onEdit = onEdit
        )
    }
}
