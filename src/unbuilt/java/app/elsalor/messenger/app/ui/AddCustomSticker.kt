/*
 * Suspending function forwarding two strings, two Ints and an optional string to addCustomSticker,
 * returning the controller's nullable StickerPack result unchanged.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.StickerPack
import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class AddCustomSticker(
    private val controller: ChatThreadController,
) : suspend (String, String, Int, Int, String?) -> StickerPack? by controller::addCustomSticker
