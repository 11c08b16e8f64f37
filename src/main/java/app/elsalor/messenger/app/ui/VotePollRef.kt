package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

// Submit a vote on a poll message.
internal class VotePollRef(
    private val controller: ChatThreadController,
) : Function2<String, List<String>, Unit> {
    /**
     * The option list is forwarded unchanged, including empty or duplicate entries.
     */
    override fun invoke(pollId: String, optionIds: List<String>) = controller.votePoll(pollId, optionIds)
}
