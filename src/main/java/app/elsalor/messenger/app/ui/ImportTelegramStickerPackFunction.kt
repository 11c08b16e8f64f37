/*
 * Presents ChatThreadController.importTelegramStickerPack as a suspend function value mapping one
 * string argument to the StickerPack the controller returns.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.StickerPack
import app.elsalor.messenger.feature.chat.controller.ChatThreadController

private class ImportTelegramStickerPackFunction(
    private val controller: ChatThreadController,
) : suspend (String) -> StickerPack {
    override suspend fun invoke(userIndex: String): StickerPack = controller.importTelegramStickerPack(userIndex)
}
