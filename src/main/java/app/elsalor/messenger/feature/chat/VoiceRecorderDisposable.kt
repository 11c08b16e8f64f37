package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.DisposableEffectResult
import app.elsalor.messenger.feature.chat.controller.VoiceRecorderController

private class VoiceRecorderDisposable(
    private val voiceRecorderController: VoiceRecorderController,
) : DisposableEffectResult {
    /**
     * Ending the effect disposes the voice recorder controller.
     */
    override fun dispose() = voiceRecorderController.dispose()
}
