/*
 * Callable object that forwards each composer text value, unchanged, to the held controller's
 * onComposerTextChanged.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

class ComposerTextChangedRef(
    private val controller: ChatThreadController,
) {
    operator fun invoke(text: String) {
        controller.onComposerTextChanged(text)
    }
}
