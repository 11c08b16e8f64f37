/*
 * Forwards each composer text change straight to the controller through a callback that takes the
 * text.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal fun ChatComposerTextChanged(
    controller: ChatThreadController,
): (String) -> Unit = { text ->
    controller.onComposerTextChanged(text)
}
