/*
 * Wraps the controller's loadMessages in a no-argument callback that calls it on each invocation.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal fun ChatLoadMessages(
    controller: ChatThreadController,
): () -> Unit = {
    controller.loadMessages()
}
