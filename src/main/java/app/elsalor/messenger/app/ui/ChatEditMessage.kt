/*
 * Builds a two-argument callback that passes a message id and its replacement text to the
 * controller's edit.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal fun ChatEditMessage(
    controller: ChatThreadController,
): (String, String) -> Unit = { messageId, newText ->
    controller.editMessage(messageId, newText)
}
