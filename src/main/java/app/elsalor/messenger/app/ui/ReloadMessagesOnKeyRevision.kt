/*
 * Builds a suspending task that reloads the controller's messages only when the key revision is
 * above zero, so a revision of 0 does nothing and 1 triggers a reload.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.feature.chat.controller.ChatThreadController
import kotlinx.coroutines.CoroutineScope

internal fun ReloadMessagesOnKeyRevision(
    securityLocalKeyRevision: Int,
    controller: ChatThreadController,
): suspend (CoroutineScope) -> Unit = { _ ->
    if (securityLocalKeyRevision > 0) {
        controller.loadMessages()
    }
}
