/*
 * Composable content that shows SharedActions for a shared attachment from its message id and the
 * go-to-message callback, passing no URL.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.Composable
import app.elsalor.messenger.core.common.model.ChatSharedAttachment

internal class PlayingAttachmentSharedActions(
  private val item: ChatSharedAttachment,
  private val onGoToMessage: (String) -> Unit,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    SharedActions(item.messageId, onGoToMessage)
  }
}
