/*
 * Adapts a ChatThreadController into a no-argument function that asks it to load older messages of
 * the thread.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

// Bound reference to ChatThreadController.loadOlderMessages.
internal class LoadOlderMessagesRef(
    private val controller: ChatThreadController,
) : Function0<Unit> {
    /**
     * Each call goes to the controller unchanged, with nothing remembered between calls.
     */
    override fun invoke() = controller.loadOlderMessages()
}
