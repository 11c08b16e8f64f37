package app.elsalor.messenger.feature.chat

import androidx.compose.runtime.DisposableEffectResult
import app.elsalor.messenger.feature.chat.controller.RoundVideoRecorderController

private class RoundVideoRecorderDisposable(
    private val roundVideoRecorderController: RoundVideoRecorderController,
) : DisposableEffectResult {
    /**
     * Disposing this effect result also disposes the round video recorder controller.
     */
    override fun dispose() = roundVideoRecorderController.dispose()
}
