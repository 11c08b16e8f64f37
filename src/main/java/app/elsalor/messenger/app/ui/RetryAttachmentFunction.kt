/*
 * Presents ChatThreadController.retryAttachment as a non-suspending function value taking an
 * attachment id and returning nothing.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

private class RetryAttachmentFunction(
    private val controller: ChatThreadController,
) : (String) -> Unit {
    override fun invoke(attachmentId: String) {
        controller.retryAttachment(attachmentId)
    }
}
