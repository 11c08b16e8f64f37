/*
 * Counterpart to SearchNext that forwards each invocation to the controller's searchPrevious
 * instead, unchanged.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class SearchPrevious(
    private val controller: ChatThreadController,
) : () -> Unit by controller::searchPrevious
