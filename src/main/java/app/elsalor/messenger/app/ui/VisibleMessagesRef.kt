package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

// Bound reference to ChatThreadController.onVisibleMessages, taking the ids of the visible messages.
internal class VisibleMessagesRef(
    private val controller: ChatThreadController,
) : Function1<List<String>, Unit> {
    /**
     * The list is handed over as given, so an empty list still reaches the controller.
     */
    override fun invoke(messageIds: List<String>) = controller.onVisibleMessages(messageIds)
}
