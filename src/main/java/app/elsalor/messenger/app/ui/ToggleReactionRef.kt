package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

// Toggles a reaction on a message.
internal class ToggleReactionRef(
    private val controller: ChatThreadController,
) : Function2<String, String, Unit> {
    /**
     * messageId and emoji go to toggleReaction in the same order, so swapping them changes their meaning.
     */
    override fun invoke(messageId: String, emoji: String) = controller.toggleReaction(messageId, emoji)
}
