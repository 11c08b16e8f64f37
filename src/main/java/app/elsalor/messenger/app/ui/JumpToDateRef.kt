/*
 * Callable object that forwards a millisecond timestamp unchanged to the held controller's
 * jumpToDate.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

class JumpToDateRef(
    private val controller: ChatThreadController,
) {
    operator fun invoke(timestampMs: Long) {
        controller.jumpToDate(timestampMs)
    }
}
