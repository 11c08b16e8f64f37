/*
 * Draws one voice-message row of a lazy list by index. Every row built by one instance reads the
 * same playingVoice state, which is also passed to that row's VoicePlaybackToggle. The row whose
 * attachment URL equals playingVoice.value also shows an auto-playing ElsalorAudioPlayer below it.
 */
package app.elsalor.messenger.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import app.elsalor.messenger.core.common.model.ChatSharedAttachment
import app.elsalor.messenger.core.designsystem.component.ElsalorAudioPlayer

class VoiceSharedItem(
    private val items: List<ChatSharedAttachment>,
    private val playingVoice: MutableState<String?>,
    private val onGoToMessage: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            val attachment = items[index]
            // Keyed on the shared state and the attachment, so the toggle is created once per row
            // and recreated only when one of those changes.
            val voiceClick = remember(playingVoice, attachment) {
                VoicePlaybackToggle(
                    attachment,
                    playingVoice,
                )
            }
            SharedRow(
                icon = Icons.Filled.Mic,
                title = attachment.fileName.ifBlank { stringResource(R.string.profile_voice) },
                subtitle = formatSharedTimestamp(attachment.timestamp),
                onClick = voiceClick,
                trailing = { PlayingAttachmentSharedActions(attachment, onGoToMessage)() },
            )
            // The inline player is shown only under the voice message that is currently playing.
            if (playingVoice.value == attachment.url) {
                // A single playingVoice value is compared against each row, so at most one row
                // shows a player unless two attachments share a URL.
                ElsalorAudioPlayer(
                    audioUrl = attachment.url,
                    mimeType = attachment.mimeType,
                    autoPlay = true,
                )
            }
        }
    }
}
