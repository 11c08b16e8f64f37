/*
 * Derives AES keys from an ECDH agreement and uses them to encrypt and decrypt UTF-8 strings with
 * AES-GCM, carrying ciphertext and IV as Base64 text in EncryptedPayload. The two derivations give
 * different keys from the same key pair, so both sides must use the same one or decryption fails.
 * The IV that encrypt returns must be passed back to decrypt along with the same key.
 */
package app.elsalor.messenger.core.common.crypto

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.util.Base64
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyAgreement
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object E2eeCrypto {
    fun deriveSharedKey(privateKey: PrivateKey, peerPublicKey: PublicKey): SecretKey {
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(privateKey)
        agreement.doPhase(peerPublicKey, true)
        val shared = agreement.generateSecret()
        // copyOf(32) fixes the key at 32 bytes: a 32-byte secret is kept whole, a 48-byte one
        // loses its last 16 bytes, and a shorter one is zero-padded.
        val material = shared.copyOf(32)
        return SecretKeySpec(material, "AES")
    }

    /**
     * Older key derivation: the AES key is SHA-256 of the raw ECDH secret.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun deriveLegacySharedKey(privateKey: PrivateKey, peerPublicKey: PublicKey): SecretKey {
        val agreement = KeyAgreement.getInstance("ECDH")
        agreement.init(privateKey)
        agreement.doPhase(peerPublicKey, true)
        val shared = agreement.generateSecret()
        // SHA-256 always yields 32 bytes, so this gives an AES-256 key whatever the secret length.
        val material = MessageDigest.getInstance("SHA-256").digest(shared)
        return SecretKeySpec(material, "AES")
    }

    fun encrypt(plaintext: String, aesKey: SecretKey): EncryptedPayload {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, aesKey)
        // No IV is passed to init, so the IV is read back afterwards; it has to travel with the
        // ciphertext.
        val iv = cipher.iv
        // The GCM authentication tag is appended to the ciphertext here.
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return EncryptedPayload(
            ciphertext = Base64.getEncoder().encodeToString(ciphertext),
            iv = Base64.getEncoder().encodeToString(iv),
        )
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun decrypt(payload: EncryptedPayload, aesKey: SecretKey): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = decodeBase64(payload.iv)
        // The 128-bit tag length must match encryption; a wrong key, IV or altered ciphertext
        // fails the tag check and throws.
        cipher.init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(128, iv))
        val plaintext = cipher.doFinal(decodeBase64(payload.ciphertext))
        return String(plaintext, Charsets.UTF_8)
    }

    // Accepts URL-safe and unpadded Base64 as well as the standard form.
    private fun decodeBase64(value: String): ByteArray {
        val normalised = value.replace('-', '+').replace('_', '/')
        // Example: "YWI" has length 3 and becomes "YWI="; a length of 1 mod 4 is left as it is and
        // the decoder rejects it.
        val padded = when (normalised.length % 4) {
            2 -> "$normalised=="
            3 -> "$normalised="
            else -> normalised
        }
        return Base64.getDecoder().decode(padded)
    }
}
