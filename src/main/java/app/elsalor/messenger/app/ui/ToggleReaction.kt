/*
 * Passes both string arguments, in order, to the controller's toggleReaction and returns nothing.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class ToggleReaction(
    private val controller: ChatThreadController,
) : (String, String) -> Unit by controller::toggleReaction
