/*
 * Callable object that passes a message id and new text, in that order, to the held controller's
 * editMessage.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

class EditMessageRef(
    private val controller: ChatThreadController,
) {
    operator fun invoke(messageId: String, text: String) {
        controller.editMessage(messageId, text)
    }
}
