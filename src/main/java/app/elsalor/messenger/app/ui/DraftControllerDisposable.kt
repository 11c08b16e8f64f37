/*
 * Cancels the held draft sync controller when Compose disposes the effect that returned this
 * result.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.DisposableEffectResult
import app.elsalor.messenger.data.chat.repository.DraftSyncController

class DraftControllerDisposable(
    private val draftController: DraftSyncController,
) : DisposableEffectResult {
    override fun dispose() {
        draftController.cancel()
    }
}
