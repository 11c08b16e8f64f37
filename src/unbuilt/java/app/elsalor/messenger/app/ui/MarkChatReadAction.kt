/*
 * Marks one chat as read by passing its id to the session view model.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.app.session.SessionViewModel

internal class MarkChatReadAction(private val sessionViewModel: SessionViewModel) {
    operator fun invoke(chatId: String) = sessionViewModel.markChatRead(chatId)
}
