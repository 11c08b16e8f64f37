/*
 * Creates a direct chat with the person by username, requests a bootstrap refresh, then opens that
 * chat titled with the person's name.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.model.AccountPerson
import app.elsalor.messenger.core.common.repository.ChatRepository

internal suspend fun openDirectChat(
    person: AccountPerson,
    chatRepository: ChatRepository,
    onRefreshBootstrap: () -> Unit,
    navState: MainShellState,
) {
    val chatId = chatRepository.createDirectChat(person.username)
    onRefreshBootstrap()
    // Uses the id returned by createDirectChat, so navigation happens only after creation
    // succeeds.
    navState.openChat(chatId, person.name)
}
