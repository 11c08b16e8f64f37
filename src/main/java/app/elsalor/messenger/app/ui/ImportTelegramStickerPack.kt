/*
 * Suspending string-to-StickerPack function forwarding to the controller's sticker-pack import
 * method, passing a null result through to the caller as is.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.StickerPack
import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class ImportTelegramStickerPack(
    private val controller: ChatThreadController,
) : suspend (String) -> StickerPack? by controller::importTelegramStickerPack
