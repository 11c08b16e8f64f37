/*
 * Invoking this forwards to the controller's jumpToLatest, and the controller reference is fixed
 * when the wrapper is constructed.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class JumpToLatest(
    private val controller: ChatThreadController,
) : () -> Unit by controller::jumpToLatest
