package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

// Sets the disabled reaction emojis and returns the list the controller reports back.
internal class SetDisabledReactionEmojisRef(
    private val controller: ChatThreadController,
) : suspend (List<String>) -> List<String> {
    /**
     * The result is whatever the controller returns, which need not equal p1.
     */
    override suspend fun invoke(p1: List<String>): List<String> = controller.setDisabledReactionEmojis(p1)
}
