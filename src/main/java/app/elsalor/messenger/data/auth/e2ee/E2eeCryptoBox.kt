package app.elsalor.messenger.data.auth.e2ee

import app.elsalor.messenger.core.common.crypto.E2eeCrypto
import app.elsalor.messenger.core.common.crypto.EncryptedPayload

import java.security.PrivateKey
import java.security.interfaces.ECPublicKey

/**
 * Opens text sealed for a direct chat: the AES key comes from ECDH between our private key and
 * the other member's public key.
 */
object E2eeCryptoBox {
    /**
     * Returns null instead of throwing when neither key can decrypt the text.
     */
    fun decryptForChatKey(
        encryptedText: String,
        iv: String,
        ourPrivateKey: PrivateKey,
        otherPublicKey: ECPublicKey,
    ): String? {
        return runCatching {
            val payload = EncryptedPayload(
                encryptedText,
                iv,
            )
            // If this derivation throws, the legacy key is never tried and the result is null.
            val sharedKey = E2eeCrypto.deriveSharedKey(ourPrivateKey, otherPublicKey)
            // Fall back to the legacy key derivation when the current one cannot decrypt.
            runCatching {
                E2eeCrypto.decrypt(payload, sharedKey)
            }.getOrElse {
                E2eeCrypto.decrypt(payload, E2eeCrypto.deriveLegacySharedKey(ourPrivateKey, otherPublicKey))
            }
        }.getOrNull()
    }
}
