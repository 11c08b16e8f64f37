/*
 * Wraps direct-chat creation as a suspend function from a user id to the repository's result.
 * Unlike the other functions, it needs no current route.
 */
package app.elsalor.messenger.app.ui

import app.elsalor.messenger.core.common.repository.ChatRepository

class CreateDirectChatFunction(
    private val shellChatRepository: ChatRepository
) : suspend (String) -> String {
    override suspend fun invoke(userId: String): String {
        return shellChatRepository.createDirectChat(userId)
    }
}
