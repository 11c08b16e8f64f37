/*
 * Callable with no arguments that runs the held controller's searchNext once per invocation.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

class SearchNextRef(
    private val controller: ChatThreadController,
) {
    operator fun invoke() {
        controller.searchNext()
    }
}
