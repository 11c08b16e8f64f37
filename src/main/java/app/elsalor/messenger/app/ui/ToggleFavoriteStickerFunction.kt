/*
 * Presents ChatThreadController.toggleFavoriteSticker as a suspend function value that takes a
 * sticker id and returns Unit.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

private class ToggleFavoriteStickerFunction(
    private val controller: ChatThreadController,
) : suspend (String) -> Unit {
    override suspend fun invoke(stickerId: String) {
        controller.toggleFavoriteSticker(stickerId)
    }
}
