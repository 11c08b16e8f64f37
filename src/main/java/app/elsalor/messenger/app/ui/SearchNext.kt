/*
 * Each invocation forwards to the controller's searchNext, and this wrapper adds no behaviour.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class SearchNext(
    private val controller: ChatThreadController,
) : () -> Unit by controller::searchNext
