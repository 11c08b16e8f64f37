/*
 * Suspending function that passes a string list to setDisabledReactionEmojis and returns the list
 * the controller gives back.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class SetDisabledReactionEmojis(
    private val controller: ChatThreadController,
) : suspend (List<String>) -> List<String> by controller::setDisabledReactionEmojis
