/*
 * Zero-argument callable that forwards to the controller's loadOlderMessages, keeping the
 * controller behind a function type.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class LoadOlderMessages(
    private val controller: ChatThreadController,
) : () -> Unit by controller::loadOlderMessages
