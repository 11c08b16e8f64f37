/*
 * Stops the chat outbox, if one was given, when the owning Compose effect is disposed.
 */
package app.elsalor.messenger.app.ui

import androidx.compose.runtime.DisposableEffectResult
import app.elsalor.messenger.data.chat.outbox.ChatOutbox

internal class ChatOutboxDisposableEffect(
    private val outbox: ChatOutbox?,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null outbox, dispose does nothing.
        outbox?.stop()
    }
}
