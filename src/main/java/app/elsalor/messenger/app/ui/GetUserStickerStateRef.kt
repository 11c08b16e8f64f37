package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.UserStickerState
import app.elsalor.messenger.feature.chat.controller.ChatThreadController

// Loads the user's sticker state through the chat controller.
internal class GetUserStickerStateRef(
    private val controller: ChatThreadController,
) : suspend () -> UserStickerState? {
    /**
     * A null state from the controller passes through unchanged, so callers must handle null.
     */
    override suspend fun invoke(): UserStickerState? = controller.getUserStickerState()
}
