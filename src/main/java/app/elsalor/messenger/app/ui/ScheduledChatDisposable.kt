/*
 * Cancels the scheduled-messages chat thread controller when the Compose effect that created it
 * leaves composition.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.DisposableEffectResult

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class ScheduledChatDisposable(
    private val scheduledController: ChatThreadController,
) : DisposableEffectResult {
    override fun dispose() {
        scheduledController.cancel()
    }
}
