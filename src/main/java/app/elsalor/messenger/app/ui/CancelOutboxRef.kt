/*
 * Callable object that hands an outbox id straight to the held controller's cancelOutbox.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

class CancelOutboxRef(
    private val controller: ChatThreadController,
) {
    operator fun invoke(id: String) {
        controller.cancelOutbox(id)
    }
}
