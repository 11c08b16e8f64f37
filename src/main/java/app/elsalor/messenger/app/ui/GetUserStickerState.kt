/*
 * Suspending function that returns whatever UserStickerState the controller's getUserStickerState
 * produces, adding no caching or transformation of its own.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.UserStickerState
import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class GetUserStickerState(
    private val controller: ChatThreadController,
) : suspend () -> UserStickerState by controller::getUserStickerState
