/*
 * Ties a ChatThreadController to a Compose DisposableEffect, calling its cancel when the effect
 * leaves composition or restarts.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.DisposableEffectResult
import app.elsalor.messenger.feature.chat.controller.ChatThreadController

/** Cancel the chat-thread controller on dispose. */
internal class ControllerCancelDisposable(
    private val controller: ChatThreadController,
) : DisposableEffectResult {
    override fun dispose() {
        controller.cancel()
    }
}
