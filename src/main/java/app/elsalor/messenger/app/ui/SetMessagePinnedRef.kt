/*
 * Callable object that forwards a message id and the pinned flag, in that order, to the
 * controller's setMessagePinned.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

class SetMessagePinnedRef(
    private val controller: ChatThreadController,
) {
    operator fun invoke(messageId: String, pinned: Boolean) {
        controller.setMessagePinned(messageId, pinned)
    }
}
