package app.elsalor.messenger.data.chat.repository

import app.elsalor.messenger.core.common.crypto.EncryptedPayload
import app.elsalor.messenger.core.common.model.StickerPack
import app.elsalor.messenger.core.common.repository.ChatRepository
import app.elsalor.messenger.data.auth.e2ee.E2eeKeyStore
import app.elsalor.messenger.data.auth.repository.E2eeRepository
import app.elsalor.messenger.data.auth.repository.PublicKeyLookup
import app.elsalor.messenger.data.chat.remote.StickerRemoteDataSource
import java.io.IOException
import java.security.interfaces.ECPublicKey
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HttpChatRepository(
    private val e2eeKeyManager: E2eeKeyStore?,
    private val e2eeRepository: E2eeRepository?,
    private val ownerUserId: String?,
    private val allowUnencryptedText: Boolean,
    private val isSessionCurrent: suspend () -> Boolean,
    private val stickerRemote: StickerRemoteDataSource?
) : ChatRepository {
    override suspend fun addCustomSticker(
        assetUrl: String,
        format: String,
        width: Int,
        height: Int,
        emoji: String
    ): StickerPack =
        stickerRemote?.addCustomSticker(assetUrl, format, width, height, emoji)
            ?: throw UnsupportedOperationException("Stickers are not available.")

    override suspend fun deleteOwnedSticker(stickerId: String) {
        // Without stickerRemote this does nothing, unlike the other sticker calls, which throw.
        stickerRemote?.deleteOwnedSticker(stickerId)
    }

    override suspend fun importTelegramStickerPack(url: String): StickerPack =
        stickerRemote?.importTelegramStickerPack(url)
            ?: throw UnsupportedOperationException("Stickers are not available.")

    /**
     * Coroutine cancellation is rethrown so it still propagates. Any other lookup failure yields
     * null, as does a missing e2eeRepository.
     */
    private suspend fun publicKeyForDecryption(userId: String): ECPublicKey? = try {
        e2eeRepository?.getPublicKey(userId)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        null
    }

    /**
     * The session is checked before anything else, so a stale session fails with
     * IllegalStateException even when plain text is allowed.
     */
    private suspend fun tryEncrypt(text: String, recipientId: String?): EncryptedPayload? = check(isSessionCurrent()) {
        "Сессия завершена."
    }.run {
        // Without a recipient, null is returned and the text goes unencrypted only when
        // allowUnencryptedText is set. Otherwise sending fails.
        if (recipientId == null) {
            check(allowUnencryptedText) {
                "Не удалось определить E2EE-получателя. Обновите чат."
            }
            null
        } else {
            val keyManager = checkNotNull(e2eeKeyManager) {
                "E2EE недоступно. Повторите после восстановления ключа."
            }
            val userId = checkNotNull(ownerUserId) { "Восстановите E2EE-ключ этого аккаунта." }
            // Ownership is checked before the private key is read, so another account's stored key
            // is never used.
            check(keyManager.isKeyOwnedBy(userId)) { "Восстановите E2EE-ключ этого аккаунта." }
            val selfPrivateKey = checkNotNull(keyManager.getPrivateKeyForUser(userId)) {
                "Восстановите E2EE-ключ этого аккаунта."
            }
            val e2ee = checkNotNull(e2eeRepository) { "E2EE недоступно." }
            when (val peerLookup = e2ee.lookupPublicKey(recipientId)) {
                is PublicKeyLookup.Available -> {
                    val peerPublicKey = peerLookup.key
                    // The lookup suspends, so session and key ownership are checked again before encrypting.
                    check(isSessionCurrent() && keyManager.isKeyOwnedBy(userId)) {
                        "Сессия или ключ изменились."
                    }
                    // Encryption runs on the IO dispatcher, off the caller's thread.
                    withContext(Dispatchers.IO) {
                        encryptMessage(
                            message = EncryptedMessage(
                                text = text,
                                version = CHAT_CRYPTO_VERSION,
                                timestampMs = System.currentTimeMillis()
                            ),
                            selfPrivateKey = selfPrivateKey,
                            peerPublicKey = peerPublicKey
                        )
                    }
                }

                // A missing peer key is a permanent IllegalStateException, while a failed lookup
                // becomes an IOException that keeps the cause, so callers can tell retryable
                // errors apart.
                PublicKeyLookup.Missing -> error("У собеседника нет E2EE-ключа. Сообщение не отправлено.")
                is PublicKeyLookup.Failed -> throw IOException(
                    "Не удалось получить E2EE-ключ. Повторите отправку.",
                    peerLookup.cause
                )
            }
        }
    }
}
