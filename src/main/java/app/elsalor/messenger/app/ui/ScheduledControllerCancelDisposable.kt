/*
 * Ties the scheduled-messages ChatThreadController to a Compose DisposableEffect, calling its
 * cancel when the effect leaves composition or restarts.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.DisposableEffectResult
import app.elsalor.messenger.feature.chat.controller.ChatThreadController

/** Cancel the scheduled-messages controller on dispose. */
internal class ScheduledControllerCancelDisposable(
    private val scheduledController: ChatThreadController,
) : DisposableEffectResult {
    override fun dispose() {
        scheduledController.cancel()
    }
}
