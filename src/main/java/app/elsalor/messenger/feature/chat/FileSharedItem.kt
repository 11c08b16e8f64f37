/*
 * Draws one shared-file row of a lazy list, picking the attachment by index from items. Taps go to
 * a remembered OpenAttachmentAction built from the coroutine scope and context. The trailing
 * actions receive onGoToMessage so the row can lead back to the message it came from.
 */
package app.elsalor.messenger.feature.chat

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.elsalor.messenger.core.common.model.ChatSharedAttachment

import kotlinx.coroutines.CoroutineScope

class FileSharedItem(
    private val items: List<ChatSharedAttachment>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onGoToMessage: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        with(itemScope) {
            val attachment = items[index]
            // Keyed on scope, context and attachment, so the same click action survives
            // recomposition and is rebuilt only when one of those three changes.
            val fileClick = remember(scope, context, attachment) {
                OpenAttachmentAction(
                    scope,
                    context,
                    attachment,
                )
            }
            SharedRow(
                icon = Icons.Filled.InsertDriveFile,
                title = attachment.fileName.ifBlank { attachment.mimeType },
                subtitle = formatSharedTimestamp(attachment.timestamp),
                onClick = fileClick,
                trailing = { AttachmentSharedActions(attachment, onGoToMessage)() },
            )
        }
    }
}
