/*
 * Callable taking a string, a string list and two booleans, each passed unchanged and in order to
 * the controller's createPoll.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class CreatePoll(
    private val controller: ChatThreadController,
) : (String, List<String>, Boolean, Boolean) -> Unit by controller::createPoll
