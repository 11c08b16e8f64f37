/*
 * Builds a callback that sets or clears a message's pinned flag through the controller, by message
 * id.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal fun ChatSetMessagePinned(
    controller: ChatThreadController,
): (String, Boolean) -> Unit = { messageId, pinned ->
    controller.setMessagePinned(messageId, pinned)
}
