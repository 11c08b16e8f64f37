/*
 * Zero-argument function whose invocation forwards straight to the controller's
 * consumeJumpScrollRequest, adding no state or logic.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class ConsumeJumpScrollRequest(
    private val controller: ChatThreadController,
) : () -> Unit by controller::consumeJumpScrollRequest
