/*
 * Fetches the controller's sticker packs and returns the first one marked custom, or null when
 * there is none.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.StickerPack
import app.elsalor.messenger.feature.chat.controller.ChatThreadController

class FindCustomStickerPackAction(
    private val controller: ChatThreadController,
) {
    suspend operator fun invoke(): StickerPack? {
        return controller.getStickerPacks().firstOrNull { pack -> pack.isCustom }
    }
}
