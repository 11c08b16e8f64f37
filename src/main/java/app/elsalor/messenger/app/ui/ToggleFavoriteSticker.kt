/*
 * Suspending string-to-Unit function delegating each call to the controller's
 * toggleFavoriteSticker, so it can only be called from a coroutine.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class ToggleFavoriteSticker(
    private val controller: ChatThreadController,
) : suspend (String) -> Unit by controller::toggleFavoriteSticker
