/*
 * Flips shared state between this attachment's URL and null.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.MutableState
import app.elsalor.messenger.core.common.model.ChatSharedAttachment

internal class VoicePlaybackToggle(
  private val item: ChatSharedAttachment,
  private val playingVoice: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // Another item's URL is replaced by this one, so only one URL is held at a time.
    playingVoice.value =
      if (playingVoice.value == item.url) {
        null
      } else {
        item.url
      }
  }
}
