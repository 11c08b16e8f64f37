/*
 * Opens a direct chat with a user by handle and returns the repository's string result.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository

internal class DirectChatCreator(
    private val shellChatRepository: ChatRepository,
) {
    suspend operator fun invoke(userHandle: String): String =
        shellChatRepository.createDirectChat(userHandle)
}
