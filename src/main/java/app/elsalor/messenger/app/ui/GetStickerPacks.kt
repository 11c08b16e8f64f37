/*
 * Suspending no-argument function that returns the list from the controller's getStickerPacks
 * unchanged, with no caching or filtering of its own.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.StickerPack
import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class GetStickerPacks(
    private val controller: ChatThreadController,
) : suspend () -> List<StickerPack> by controller::getStickerPacks
