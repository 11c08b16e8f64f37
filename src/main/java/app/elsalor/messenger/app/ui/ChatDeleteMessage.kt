/*
 * Builds a callback that hands a message id to the controller for deletion.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal fun ChatDeleteMessage(
    controller: ChatThreadController,
): (String) -> Unit = { messageId ->
    controller.deleteMessage(messageId)
}
