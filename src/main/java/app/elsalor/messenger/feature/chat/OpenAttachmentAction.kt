/*
 * Click handler that launches a coroutine in the given scope to open a shared attachment from its
 * URL, MIME type and file name; invoke returns without waiting for it.
 */
package app.elsalor.messenger.feature.chat

import android.content.Context
import app.elsalor.messenger.core.common.model.ChatSharedAttachment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenAttachmentAction(
  private val scope: CoroutineScope,
  private val context: Context,
  private val item: ChatSharedAttachment,
) : () -> Unit {
  override fun invoke() {
    scope.launch {
      openChatAttachment(
        context = context,
        source = item.url,
        mimeType = item.mimeType,
        fileName = item.fileName,
      )
    }
  }
}
