package app.elsalor.messenger.data.chat.repository

import android.util.Log
import app.elsalor.messenger.core.common.crypto.E2eeCrypto
import app.elsalor.messenger.core.common.crypto.EncryptedPayload
import app.elsalor.messenger.core.common.model.ChatItem
import app.elsalor.messenger.core.common.model.ChatMessage
import app.elsalor.messenger.core.common.model.ForwardedMessageInfo
import app.elsalor.messenger.core.common.model.MessageAttachment
import app.elsalor.messenger.core.common.model.MessageStatus
import app.elsalor.messenger.core.common.model.attachmentTypeFromMime
import app.elsalor.messenger.core.common.model.isRoundVideoFileName
import app.elsalor.messenger.core.common.model.isRoundVideoMediaType
import app.elsalor.messenger.core.common.model.normalizeAttachmentMimeType
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyStore
import app.elsalor.messenger.data.auth.repository.E2eeRepository
import app.elsalor.messenger.data.chat.model.RemoteChatMessage
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HttpChatRepository(
    private val e2eeKeyManager: E2eeKeyStore? = null,
    private val e2eeRepository: E2eeRepository? = null,
    private val peerId: String? = null,
    private val ownerUserId: String? = null,
    private val isSessionCurrent: suspend () -> Boolean
) : ChatRepository {

    /**
     * Returns null only when the iv or the ciphertext is missing. Otherwise it always returns a
     * copy that is either decrypted or marked with decryptionFailed.
     */
    private suspend fun tryDecrypt(remote: RemoteChatMessage, chatMsg: ChatMessage): ChatMessage? {
        val iv = remote.iv ?: return null
        // The plain text field is read as ciphertext when encryptedText is absent. Blank text
        // counts as missing, so the message is returned as null rather than as a failed
        // decryption.
        val enc = remote.encryptedText
            ?: remote.text?.takeIf { it.isNotBlank() }
            ?: run {
                Log.w("E2EE", "tryDecrypt: no encryptedText/text for msg ${remote.id}")
                return null
            }
        // Decryption is skipped unless the stored key belongs to ownerUserId. This stops one
        // user's key from being used for another account's messages.
        if (e2eeRepository == null || e2eeKeyManager == null || ownerUserId == null || !e2eeKeyManager.isKeyOwnedBy(ownerUserId)) {
            Log.w("E2EE", "tryDecrypt: E2EE dependencies missing (peerId=$peerId)")
            return encryptedFallback(chatMsg, enc, iv)
        }

        if (!isSessionCurrent()) {
            Log.w("E2EE", "tryDecrypt: E2EE dependencies missing (peerId=$peerId)")
            return encryptedFallback(chatMsg, enc, iv)
        }

        // Key lookup and crypto run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val myPrivate = e2eeKeyManager.getPrivateKeyForUser(ownerUserId)
            if (myPrivate == null) {
                Log.w("E2EE", "tryDecrypt: local private key is null")
                return@withContext encryptedFallback(chatMsg, enc, iv)
            }

            val payload = EncryptedPayload(ciphertext = enc, iv = iv)
            // Кандидаты на ключ собеседника: peerId и отправитель сообщения
            val candidates = listOfNotNull(
                if (remote.isMine) peerId else remote.senderId,
                peerId,
                remote.senderId
            ).distinct()

            // For an own message the peer is tried first, and for an incoming one the sender is
            // tried first. distinct() keeps each user from being tried twice, e.g. sender "a" and
            // peer "a" give one try.
            for (userIdCandidate in candidates) {
                val peerPublicKey = publicKeyForDecryption(userIdCandidate)
                if (peerPublicKey == null) {
                    Log.w("E2EE", "tryDecrypt: peerKey not found for userId=$userIdCandidate")
                    continue
                }
                // Only a thrown exception leads to the legacy key. If both attempts fail,
                // plaintext stays null and the next candidate is tried.
                val primaryResult = runCatching {
                    val sharedKey = E2eeCrypto.deriveSharedKey(myPrivate, peerPublicKey)
                    E2eeCrypto.decrypt(payload, sharedKey)
                }
                var plaintext = primaryResult.getOrNull()
                primaryResult.exceptionOrNull()?.let { ex ->
                    Log.w("E2EE", "tryDecrypt: primary decrypt failed: ${ex.message}, trying legacy key")
                    val altResult = runCatching {
                        val legacySharedKey = E2eeCrypto.deriveLegacySharedKey(myPrivate, peerPublicKey)
                        E2eeCrypto.decrypt(payload, legacySharedKey)
                    }
                    plaintext = altResult.getOrNull()
                }

                if (plaintext != null) {
                    Log.d("E2EE", "tryDecrypt: success for msg ${remote.id}")
                    return@withContext chatMsg.copy(
                        text = plaintext,
                        encryptedText = enc,
                        iv = iv,
                        isEncrypted = true,
                        decryptionFailed = false
                    )
                }
            }
            // Reached when no candidate had a public key or every decrypt failed.
            encryptedFallback(chatMsg, enc, iv)
        }
    }

    private fun encryptedFallback(
        chatMsg: ChatMessage,
        encryptedText: String?,
        iv: String?
    ): ChatMessage {
        return chatMsg.copy(
            text = "Encrypted message",
            encryptedText = encryptedText,
            iv = iv,
            isEncrypted = true,
            decryptionFailed = true
        )
    }

    private fun RemoteChatMessage.toChatMessage(fallbackTimestampMs: Long = System.currentTimeMillis()): ChatMessage {
        // An unparsable createdAt falls back to the call time. The default is evaluated on each
        // call.
        val timestamp = runCatching { OffsetDateTime.parse(createdAt).toInstant().toEpochMilli() }
            .getOrDefault(fallbackTimestampMs)
        // A media URL without a media type still gets a generic MIME type, so the attachment is
        // kept. Without a URL there is no attachment at all.
        val normalizedMimeType = mediaType?.let(::normalizeAttachmentMimeType)
            ?: mediaUrl?.let { "application/octet-stream" }
        return ChatMessage(
            id = id,
            clientRequestId = clientRequestId,
            senderId = senderId,
            senderName = senderName,
            text = text ?: "",
            timestampMillis = timestamp,
            status = if (read) MessageStatus.Read else MessageStatus.Sent,
            isMine = isMine,
            edited = isEdited,
            attachment = mediaUrl?.let { url ->
                val mime = normalizedMimeType ?: return@let null
                // The remote message carries no size, so -1 is passed. A round video is flagged
                // when any one of the three checks holds.
                MessageAttachment(
                    type = attachmentTypeFromMime(mime),
                    uri = url,
                    mimeType = mime,
                    sizeBytes = -1L,
                    fileName = mediaName ?: "",
                    isRoundVideo = isRoundVideo ||
                        isRoundVideoMediaType(mediaType) ||
                        isRoundVideoFileName(mediaName)
                )
            },
            reactions = reactions,
            replyToMessageId = replyToMessageId,
            forwardedFrom = forwardedFromSenderName?.let { forwardedName ->
                ForwardedMessageInfo(
                    senderName = forwardedName,
                    text = forwardedFromText ?: ""
                )
            },
            encryptedText = encryptedText,
            iv = iv,
            isEncrypted = encryptedText != null || iv != null,
            isPinned = isPinned,
            mentionedUserIds = mentionedUserIds,
            isMentioned = isMentioned,
            commentCount = commentCount,
            viewCount = viewCount,
            contentType = contentType,
            sticker = sticker,
            poll = poll,
            location = location,
            expiresAtMillis = expiresAt?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
        )
    }

    /**
     * Always returns null.
     */
    override suspend fun getChat(threadId: String): ChatItem? = null

}
