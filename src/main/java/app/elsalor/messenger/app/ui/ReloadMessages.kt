/*
 * Reloads the controller's messages only when the local key revision is positive; zero or a
 * negative revision skips loading.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController

suspend fun reloadMessages(
    securityLocalKeyRevision: Int,
    controller: ChatThreadController,
) {
    if (securityLocalKeyRevision > 0) {
        controller.loadMessages()
    }
}
