/*
 * Callable object that passes a message id unchanged to the held controller's deleteMessage and
 * returns nothing.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

class DeleteMessageRef(
    private val controller: ChatThreadController,
) {
    operator fun invoke(messageId: String) {
        controller.deleteMessage(messageId)
    }
}
