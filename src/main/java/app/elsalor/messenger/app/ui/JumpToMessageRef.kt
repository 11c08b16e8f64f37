package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

// Bound reference to ChatThreadController.jumpToMessage, taking the target message id.
internal class JumpToMessageRef(
    private val controller: ChatThreadController,
) : Function1<String, Unit> {
    /**
     * The id is passed on unchanged, with no check here for blank or unknown ids.
     */
    override fun invoke(messageId: String) = controller.jumpToMessage(messageId)
}
