package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

// Create a poll in this chat.
internal class CreatePollRef(
    private val controller: ChatThreadController,
) : Function4<String, List<String>, Boolean, Boolean, Unit> {
    /**
     * The two Booleans are matched only by position, so reordering p3 and p4 silently swaps their
     * meaning.
     */
    override fun invoke(p1: String, p2: List<String>, p3: Boolean, p4: Boolean) = controller.createPoll(p1, p2, p3, p4)
}
