/*
 * Suspending callable that hands a Sticker to the controller's submitSticker and returns the
 * Boolean it yields unchanged.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.Sticker
import app.elsalor.messenger.feature.chat.controller.ChatThreadController

class SubmitStickerAction(
    private val controller: ChatThreadController,
) {
    suspend operator fun invoke(sticker: Sticker): Boolean =
        controller.submitSticker(sticker)
}
