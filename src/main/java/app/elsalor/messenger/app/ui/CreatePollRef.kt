package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

// Create a poll in this chat.
internal class CreatePollRef(
    private val controller: ChatThreadController,
) : Function4<String, List<String>, Boolean, Boolean, Unit> {
    /**
     * The two Booleans are matched only by position, so reordering allowsMultiple and isAnonymous silently swaps their
     * meaning.
     */
    override fun invoke(question: String, options: List<String>, allowsMultiple: Boolean, isAnonymous: Boolean) = controller.createPoll(question, options, allowsMultiple, isAnonymous)
}
