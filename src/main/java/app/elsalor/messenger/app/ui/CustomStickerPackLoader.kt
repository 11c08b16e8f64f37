/*
 * Picks the custom sticker pack from the packs the chat thread controller returns.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.StickerPack
import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class CustomStickerPackLoader(private val controller: ChatThreadController) {
    /**
     * Gives the first pack flagged custom, or null when none is.
     */
    suspend operator fun invoke(): StickerPack? =
        controller.getStickerPacks().firstOrNull { it.isCustom }
}
