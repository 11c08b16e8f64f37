/*
 * Presents ChatThreadController.addCustomSticker as a suspend function value of emoji, file,
 * width, height and MIME type.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.StickerPack
import app.elsalor.messenger.feature.chat.controller.ChatThreadController

private class AddCustomStickerFunction(
    private val controller: ChatThreadController,
) : suspend (String, String, Int, Int, String) -> StickerPack {
    /**
     * Forwards all five arguments in order and returns the controller's StickerPack unchanged.
     */
    override suspend fun invoke(
        emoji: String,
        file: String,
        width: Int,
        height: Int,
        mimeType: String,
    ): StickerPack = controller.addCustomSticker(emoji, file, width, height, mimeType)
}
