/*
 * Adapts a ChatThreadController into a no-argument function that asks it to load newer messages of
 * the thread.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

// Bound reference to ChatThreadController.loadNewerMessages.
internal class LoadNewerMessagesRef(
    private val controller: ChatThreadController,
) : Function0<Unit> {
    /**
     * No state is kept here, so every call is forwarded straight to the controller.
     */
    override fun invoke() = controller.loadNewerMessages()
}
