/*
 * Wraps a ChatThreadController as a one-argument function that hands each poll id straight to its
 * closePoll method.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

// Closes a poll.
internal class ClosePollRef(
    private val controller: ChatThreadController,
) : Function1<String, Unit> {
    /**
     * The poll id is forwarded unchanged, with no check here for empty or unknown ids.
     */
    override fun invoke(pollId: String) = controller.closePoll(pollId)
}
