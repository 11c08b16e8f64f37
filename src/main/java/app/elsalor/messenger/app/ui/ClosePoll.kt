/*
 * Forwards a string argument to the controller's closePoll, so callers can hold it as a plain
 * function.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class ClosePoll(
    private val controller: ChatThreadController,
) : (String) -> Unit by controller::closePoll
