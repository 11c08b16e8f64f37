package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.StickerPack
import app.elsalor.messenger.feature.chat.controller.ChatThreadController

// Loads the sticker packs through the chat controller.
internal class GetStickerPacksRef(
    private val controller: ChatThreadController,
) : suspend () -> List<StickerPack>? {
    /**
     * Null from the controller is returned as null, so callers must handle it as well as an empty
     * list.
     */
    override suspend fun invoke(): List<StickerPack>? = controller.getStickerPacks()
}
