/*
 * Callable with no arguments that runs the held controller's loadMessages each time it is invoked.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

class LoadMessagesRef(
    private val controller: ChatThreadController,
) {
    operator fun invoke() {
        controller.loadMessages()
    }
}
