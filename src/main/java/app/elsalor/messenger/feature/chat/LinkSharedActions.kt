/*
 * Composable content that shows SharedActions for a shared link, passing its message id, the
 * go-to-message callback and the link URL.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.Composable
import app.elsalor.messenger.core.common.model.ChatSharedLink

internal class LinkSharedActions(
  private val item: ChatSharedLink,
  private val onGoToMessage: (String) -> Unit,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    SharedActions(item.messageId, onGoToMessage, item.url)
  }
}
