/*
 * Hands a string and a string list to the controller's votePoll, and this wrapper does no checking
 * of either.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class VotePoll(
    private val controller: ChatThreadController,
) : (String, List<String>) -> Unit by controller::votePoll
