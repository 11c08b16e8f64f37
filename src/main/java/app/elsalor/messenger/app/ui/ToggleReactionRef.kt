package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

// Toggles a reaction on a message.
internal class ToggleReactionRef(
    private val controller: ChatThreadController,
) : Function2<String, String, Unit> {
    /**
     * p1 and p2 go to toggleReaction in the same order, so swapping them changes their meaning.
     */
    override fun invoke(p1: String, p2: String) = controller.toggleReaction(p1, p2)
}
