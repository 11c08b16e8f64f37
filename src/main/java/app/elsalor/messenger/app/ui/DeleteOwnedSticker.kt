/*
 * Suspending string-to-Unit function that forwards to the controller's deleteOwnedSticker, so it
 * can only be called from a coroutine.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class DeleteOwnedSticker(
    private val controller: ChatThreadController,
) : suspend (String) -> Unit by controller::deleteOwnedSticker
