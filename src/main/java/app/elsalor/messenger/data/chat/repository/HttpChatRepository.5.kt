package app.elsalor.messenger.data.chat.repository

import app.elsalor.messenger.core.common.model.ChatMessage
import app.elsalor.messenger.core.common.model.ChatSharedContent
import app.elsalor.messenger.core.common.model.toChatSharedContent
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.chat.model.RemoteChatMessage
import app.elsalor.messenger.data.chat.remote.ChatRemoteDataSource
import app.elsalor.messenger.data.chat.remote.RemoteChatException

class HttpChatRepository(
    private val remote: ChatRemoteDataSource,
    private val peerId: String,
) : ChatRepository {

    override suspend fun decryptMessage(message: ChatMessage): ChatMessage {
        val remoteMsg = RemoteChatMessage(
            id = message.id,
            senderId = message.senderId,
            senderName = message.senderName,
            text = message.text,
            sentAt = java.time.Instant.ofEpochMilli(message.timestamp).toString(),
            isMine = message.isMine,
            encryptedText = message.encryptedText,
            iv = message.iv,
        )
        return tryDecrypt(remoteMsg, message) ?: message
    }

    override suspend fun readVisibleMessages(
        threadId: String,
        messageIds: List<String>
    ): Int = remote.readVisibleMessages(threadId, messageIds)

    override suspend fun getPinnedMessages(threadId: String): List<ChatMessage> {
        return remote.getPinnedMessages(threadId)
            .map { remoteMsg ->
                val chatMsg = toChatMessage(remoteMsg)
                tryDecrypt(remoteMsg, chatMsg) ?: chatMsg
            }
    }

    override suspend fun getSharedContent(threadId: String): ChatSharedContent {
        val messages = remote.getMessages(threadId)
            .map { remoteMsg ->
                val chatMsg = toChatMessage(remoteMsg)
                tryDecrypt(remoteMsg, chatMsg) ?: chatMsg
            }
        return messages.toChatSharedContent()
    }

    override suspend fun sendMessage(
        threadId: String,
        text: String,
        clientRequestId: String,
        replyToMessageId: String?,
    ): ChatMessage {
        // Falls back to sending plain text when no encrypted payload is available
        val encrypted = tryEncrypt(text, peerId)
        return remote.sendMessage(
            threadId = threadId,
            text = encrypted?.ciphertext ?: text,
            clientRequestId = clientRequestId,
            replyToMessageId = replyToMessageId,
            iv = encrypted?.iv,
        ).let { remoteMsg ->
            val chatMsg = toChatMessage(remoteMsg)
            if (encrypted != null) chatMsg.copy(
                text = text,
                encryptedText = encrypted.ciphertext,
                iv = encrypted.iv,
                isEncrypted = true,
            ) else chatMsg
        }
    }

    override suspend fun editMessage(messageId: String, text: String): ChatMessage {
        val encrypted = tryEncrypt(text, peerId)
        return remote.editMessage(messageId, encrypted?.ciphertext ?: text, encrypted?.iv).let { remoteMsg ->
            val chatMsg = toChatMessage(remoteMsg, 0L)
            if (encrypted != null) chatMsg.copy(
                text = text,
                encryptedText = encrypted.ciphertext,
                iv = encrypted.iv,
                isEncrypted = true,
            ) else chatMsg
        }
    }

    override suspend fun deleteMessage(messageId: String) {
        try {
            remote.deleteMessage(messageId)
        } catch (error: RemoteChatException) {
            // A 404 is treated as the message already being gone
            if (error.statusCode != 404) throw error
        }
    }

}
