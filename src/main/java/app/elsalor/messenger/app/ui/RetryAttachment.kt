/*
 * Passes its single string argument straight to the controller's retryAttachment and holds no
 * state of its own.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class RetryAttachment(
    private val controller: ChatThreadController,
) : (String) -> Unit by controller::retryAttachment
