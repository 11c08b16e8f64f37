/*
 * Forwards a message to a recipient by finding the source chat in the session, building a chat
 * repository for that chat, and passing the repository to the thread controller.
 */
package app.elsalor.messenger.app.ui

import android.content.Context
import app.elsalor.messenger.core.common.model.AppEnvironment
import app.elsalor.messenger.data.auth.model.AuthenticatedSession
import app.elsalor.messenger.data.auth.model.allowsUnencryptedText
import app.elsalor.messenger.data.chat.repository.createChatRepository
import app.elsalor.messenger.feature.chat.controller.ChatThreadController

class ForwardMessageAction(
    private val session: AuthenticatedSession,
    private val applicationContext: Context?,
    private val environment: AppEnvironment,
    private val controller: ChatThreadController,
) {
    suspend operator fun invoke(messageId: String, chatId: String, recipientId: String) {
        // A chat id missing from the session's chat list fails with an IllegalStateException
        // saying the chat is unavailable.
        val chat = session.chats.firstOrNull { it.id == chatId }
            ?: error("Чат больше недоступен")
        // A new repository is built on each call from the session token and the chat's direct peer
        // and unencrypted-text setting; a null context throws here.
        val repository = createChatRepository(
            applicationContext!!,
            environment.apiBaseUrl,
            session.token,
            chat.directPeerId(),
            chat.allowsUnencryptedText(),
        )
        controller.forwardMessage(
            chatId,
            messageId,
            recipientId,
            repository,
        )
    }
}
