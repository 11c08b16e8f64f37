package app.elsalor.messenger.data.auth.repository

import app.elsalor.messenger.core.common.crypto.E2eeCrypto
import app.elsalor.messenger.core.common.crypto.EncryptedPayload

import java.security.PrivateKey
import java.security.interfaces.ECPublicKey

/**
 * Returns null instead of throwing when neither key can decrypt the text.
 */
private fun decryptPreviewText(
    encryptedText: String,
    iv: String,
    privateKey: PrivateKey,
    peerKey: ECPublicKey,
): String? {
    return runCatching {
        val payload = EncryptedPayload(
            encryptedText,
            iv,
        )
        // If this derivation throws, the legacy key is never tried and the result is null.
        val sharedKey = E2eeCrypto.deriveSharedKey(privateKey, peerKey)
        // Fall back to the legacy key derivation when the current one cannot decrypt.
        runCatching {
            E2eeCrypto.decrypt(payload, sharedKey)
        }.getOrElse {
            E2eeCrypto.decrypt(payload, E2eeCrypto.deriveLegacySharedKey(privateKey, peerKey))
        }
    }.getOrNull()
}
