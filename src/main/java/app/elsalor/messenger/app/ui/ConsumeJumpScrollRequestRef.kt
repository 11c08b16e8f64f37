/*
 * Gives callers that expect a no-argument function a way to reach the controller's
 * consumeJumpScrollRequest without holding the controller.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

// Clears the pending jump-scroll request.
internal class ConsumeJumpScrollRequestRef(
    private val controller: ChatThreadController,
) : Function0<Unit> {
    /**
     * Nothing is cached here, so every invocation reaches the controller again.
     */
    override fun invoke() = controller.consumeJumpScrollRequest()
}
