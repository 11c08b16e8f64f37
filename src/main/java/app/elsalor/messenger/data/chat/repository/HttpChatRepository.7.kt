package app.elsalor.messenger.data.chat.repository

import app.elsalor.messenger.core.common.crypto.E2eeCrypto
import app.elsalor.messenger.core.common.crypto.EncryptedPayload
import app.elsalor.messenger.core.common.model.ChatMessage
import app.elsalor.messenger.core.common.model.Poll
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyStore
import app.elsalor.messenger.data.auth.repository.E2eeRepository
import app.elsalor.messenger.data.chat.model.RemoteChatMessage
import app.elsalor.messenger.data.chat.remote.ChatRemoteDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HttpChatRepository(
    private val remote: ChatRemoteDataSource,
    private val e2eeKeyManager: E2eeKeyStore? = null,
    private val e2eeRepository: E2eeRepository? = null,
    private val peerId: String? = null,
    private val ownerUserId: String? = null,
    private val isSessionCurrent: suspend () -> Boolean = { true }
) : ChatRepository {

    private companion object

    override suspend fun listScheduledThread(threadId: String): List<ChatMessage> {
        return remote.listScheduledThreadMessages(threadId).map { msg ->
            val base = msg.toChatMessage()
            // When tryDecrypt gives null, the message is kept as the server sent it, so one
            // undecryptable item never drops from the list.
            tryDecrypt(msg, base) ?: base
        }
    }

    override suspend fun rescheduleMessage(id: String, scheduledAt: String) {
        remote.rescheduleMessage(id, scheduledAt)
    }

    override suspend fun cancelScheduledMessage(id: String) {
        remote.cancelScheduledMessage(id)
    }

    /**
     * Shared preview decrypt: resolves the peer's public key and tries both
     * new/legacy ECDH derivations. Returns null if anything fails.
     */
    private suspend fun decryptPreview(encText: String, encIv: String): String? {
        // Preview decryption needs all three of these. If any was not supplied, it returns null.
        val repo = e2eeRepository ?: return null
        val km = e2eeKeyManager ?: return null
        val selfId = ownerUserId ?: return null
        // Checked before any key lookup, so no private key is read once the session is no longer
        // current.
        if (!isSessionCurrent()) return null

        return withContext(Dispatchers.IO) {
            val privateKey = km.getPrivateKeyForUser(selfId) ?: return@withContext null
            val encrypted = EncryptedPayload(encText, encIv)
            // peerId is the only candidate, so a null peerId means no key is tried and the result
            // is null.
            listOfNotNull(peerId).distinct().firstNotNullOfOrNull { participantId ->
                val publicKey = publicKeyForDecryption(participantId) ?: return@firstNotNullOfOrNull null
                // The current derivation is tried first and the legacy one only if it throws. Any
                // failure in both gives null for this participant rather than an exception.
                runCatching {
                    E2eeCrypto.decrypt(encrypted, E2eeCrypto.deriveSharedKey(privateKey, publicKey))
                }.getOrElse {
                    runCatching {
                        E2eeCrypto.decrypt(encrypted, E2eeCrypto.deriveLegacySharedKey(privateKey, publicKey))
                    }.getOrNull()
                }
            }
        }
    }

    override suspend fun setMessagePinned(messageId: String, isPinned: Boolean): ChatMessage {
        val remoteMsg = remote.setMessagePinned(messageId, isPinned)
        val msg = remoteMsg.toChatMessage()
        // A pinned message goes through the same fallback as a listed one.
        return tryDecrypt(remoteMsg, msg) ?: msg
    }

    override suspend fun toggleReaction(messageId: String, emoji: String) {
        remote.toggleReaction(messageId, emoji)
    }

    override suspend fun createPoll(
        threadId: String,
        question: String,
        options: List<String>,
        allowsMultiple: Boolean,
        isAnonymous: Boolean,
        clientRequestId: String
    ): ChatMessage {
        return remote.createPoll(threadId, question, options, allowsMultiple, isAnonymous, clientRequestId).toChatMessage()
    }

    override suspend fun votePoll(pollId: String, optionIds: List<String>): Poll {
        return remote.votePoll(pollId, optionIds)
    }

    override suspend fun closePoll(pollId: String): Poll {
        return remote.closePoll(pollId)
    }
}
