/*
 * Suspending callable that forwards a message id to deleteSelectedMessage, so callers must invoke
 * it from a coroutine.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

class DeleteSelectedMessageRef(
    private val controller: ChatThreadController,
) {
    suspend operator fun invoke(messageId: String) {
        controller.deleteSelectedMessage(messageId)
    }
}
