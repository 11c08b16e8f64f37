/*
 * Callable with no arguments that runs the held controller's jumpToLatest on each invocation.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

class JumpToLatestRef(
    private val controller: ChatThreadController,
) {
    operator fun invoke() {
        controller.jumpToLatest()
    }
}
