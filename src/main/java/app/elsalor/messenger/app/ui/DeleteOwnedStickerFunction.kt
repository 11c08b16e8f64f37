/*
 * Presents ChatThreadController.deleteOwnedSticker as a suspend function value that takes a
 * sticker id and returns Unit.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

private class DeleteOwnedStickerFunction(
    private val controller: ChatThreadController,
) : suspend (String) -> Unit {
    override suspend fun invoke(stickerId: String) {
        controller.deleteOwnedSticker(stickerId)
    }
}
