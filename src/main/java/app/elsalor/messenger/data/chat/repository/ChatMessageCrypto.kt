package app.elsalor.messenger.data.chat.repository

import app.elsalor.messenger.core.common.crypto.E2eeCrypto
import app.elsalor.messenger.core.common.crypto.EncryptedPayload
import java.security.PrivateKey
import java.security.PublicKey

/**
 * The key derivation a sent message uses: 2 is the raw ECDH secret ([E2eeCrypto.deriveSharedKey]),
 * 1 the older SHA-256 of it ([E2eeCrypto.deriveLegacySharedKey]). Readers try 2 first, then 1.
 */
internal const val CHAT_CRYPTO_VERSION = 2

/**
 * A message text about to be encrypted. Only the text goes on the wire, so every reader of the
 * ciphertext gets back exactly [text]; version picks the key derivation.
 */
internal data class EncryptedMessage(
    val text: String,
    val version: Int,
    val timestampMs: Long,
)

internal fun encryptMessage(
    message: EncryptedMessage,
    selfPrivateKey: PrivateKey,
    peerPublicKey: PublicKey,
): EncryptedPayload {
    val key = when (message.version) {
        CHAT_CRYPTO_VERSION -> E2eeCrypto.deriveSharedKey(selfPrivateKey, peerPublicKey)
        1 -> E2eeCrypto.deriveLegacySharedKey(selfPrivateKey, peerPublicKey)
        else -> throw IllegalArgumentException("Unsupported chat crypto version ${message.version}")
    }
    return E2eeCrypto.encrypt(message.text, key)
}
