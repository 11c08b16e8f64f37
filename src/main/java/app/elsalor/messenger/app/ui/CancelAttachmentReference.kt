/*
 * Wraps the controller's cancelAttachment as a String-taking function by delegating Function1 to
 * its bound reference.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

internal class CancelAttachmentReference(
    chatThreadController: ChatThreadController
) : Function1<String, Unit> by chatThreadController::cancelAttachment
