/*
 * Encrypts and decrypts a JWK private key string under a password with AES-GCM, using a key
 * stretched by PBKDF2-HMAC-SHA256. Encryption draws a fresh salt and IV, then packs IV and
 * ciphertext into one base64url string beside a base64url salt. Decryption splits that string and
 * rebuilds the key from salt and password. If the hand-computed key fails, it retries with a key
 * from SecretKeyFactory.
 */
package app.elsalor.messenger.data.auth.e2ee

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class E2eeKeyBackupCrypto {
    /**
     * A new salt and IV per call make repeated encryptions of one JWK differ. The ciphertext ends
     * with the 16-byte GCM tag that decryption checks.
     */
    suspend fun encryptPrivateKeyJwk(
        privateKeyJwk: String,
        password: String
    ): E2eeEncryptedPrivateKeyBackup = withContext(Dispatchers.Default) {
        val salt = randomBytes(SALT_BYTES)
        val iv = randomBytes(IV_BYTES)
        val key = deriveKey(password = password, salt = salt)
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        }
        val encrypted = cipher.doFinal(privateKeyJwk.toByteArray(Charsets.UTF_8))
        // The payload format is iv:ciphertext, and a colon never occurs in base64url text.
        E2eeEncryptedPrivateKeyBackup(
            encryptedPrivateKey = "${iv.base64Url()}$SEPARATOR${encrypted.base64Url()}",
            keySalt = salt.base64Url()
        )
    }

    suspend fun decryptPrivateKeyJwk(
        encryptedPrivateKey: String,
        keySalt: String,
        password: String
    ): String = withContext(Dispatchers.Default) {
        val separatorIndex = encryptedPrivateKey.indexOf(SEPARATOR)
        // Both sides of the first colon must be non-empty. For "abc:" the index is 3, which equals
        // lastIndex, so the payload is rejected.
        require(separatorIndex > 0 && separatorIndex < encryptedPrivateKey.lastIndex) {
            "Invalid E2EE backup payload"
        }
        val iv = encryptedPrivateKey.substring(0, separatorIndex).decodeBase64Url()
        val encrypted = encryptedPrivateKey.substring(separatorIndex + 1).decodeBase64Url()
        val salt = keySalt.decodeBase64Url()
        // A wrong key makes the GCM tag check throw, which sends control to the fallback. If the
        // fallback also throws, its exception propagates.
        runCatching {
            decryptWithKey(
                encrypted = encrypted,
                iv = iv,
                key = deriveKey(password = password, salt = salt)
            )
        }.getOrElse {
            // Retry with the key derived by the platform SecretKeyFactory
            decryptWithKey(
                encrypted = encrypted,
                iv = iv,
                key = deriveLegacyAndroidKey(password = password, salt = salt)
            )
        }
    }

    /**
     * The key is 256 / 8 = 32 bytes. The UTF-8 password copy is zeroed even when derivation
     * throws.
     */
    private fun deriveKey(password: String, salt: ByteArray): SecretKey {
        val passwordBytes = password.toByteArray(Charsets.UTF_8)
        return try {
            val keyBytes = pbkdf2HmacSha256(
                passwordBytes = passwordBytes,
                salt = salt,
                iterations = PBKDF2_ITERATIONS,
                keyLengthBytes = KEY_SIZE_BITS / Byte.SIZE_BITS
            )
            SecretKeySpec(keyBytes, AES_ALGORITHM)
        } finally {
            passwordBytes.fill(0)
        }
    }

    /**
     * Uses the same salt, iteration count and length as deriveKey, but passes the password as
     * chars to the provider.
     */
    private fun deriveLegacyAndroidKey(password: String, salt: ByteArray): SecretKey {
        val passwordChars = password.toCharArray()
        val pbeSpec = PBEKeySpec(passwordChars, salt, PBKDF2_ITERATIONS, KEY_SIZE_BITS)
        return try {
            val keyFactory = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM)
            SecretKeySpec(keyFactory.generateSecret(pbeSpec).encoded, AES_ALGORITHM)
        } finally {
            pbeSpec.clearPassword()
        }
    }

    private fun decryptWithKey(
        encrypted: ByteArray,
        iv: ByteArray,
        key: SecretKey
    ): String {
        val cipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        }
        return cipher.doFinal(encrypted).toString(Charsets.UTF_8)
    }

    // PBKDF2 with HMAC-SHA256 computed directly over the UTF-8 password bytes
    private fun pbkdf2HmacSha256(
        passwordBytes: ByteArray,
        salt: ByteArray,
        iterations: Int,
        keyLengthBytes: Int
    ): ByteArray {
        val mac = Mac.getInstance(HMAC_SHA256_ALGORITHM)
        mac.init(SecretKeySpec(passwordBytes, HMAC_SHA256_ALGORITHM))
        val hashLength = mac.macLength
        // This is ceiling division: a 32-byte HMAC output and a 32-byte key give (32 + 31) / 32 =
        // 1 block. copyOf trims any surplus.
        val blockCount = (keyLengthBytes + hashLength - 1) / hashLength
        val output = ByteArray(blockCount * hashLength)
        var offset = 0
        for (blockIndex in 1..blockCount) {
            val block = pbkdf2Block(
                mac = mac,
                salt = salt,
                iterations = iterations,
                blockIndex = blockIndex
            )
            System.arraycopy(block, 0, output, offset, block.size)
            offset += block.size
        }
        return output.copyOf(keyLengthBytes)
    }

    private fun pbkdf2Block(
        mac: Mac,
        salt: ByteArray,
        iterations: Int,
        blockIndex: Int
    ): ByteArray {
        // The first round hashes the salt plus the block index as 4 big-endian bytes. doFinal
        // resets the Mac for the next round.
        mac.update(salt)
        mac.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(blockIndex).array())
        var current = mac.doFinal()
        val result = current.copyOf()
        // Each later round hashes the previous output and XORs it into result.
        repeat(iterations - 1) {
            current = mac.doFinal(current)
            for (index in result.indices) {
                result[index] = (result[index].toInt() xor current[index].toInt()).toByte()
            }
        }
        return result
    }

    private fun randomBytes(size: Int): ByteArray {
        return ByteArray(size).also(secureRandom::nextBytes)
    }

    private fun ByteArray.base64Url(): String {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(this)
    }

    private fun String.decodeBase64Url(): ByteArray {
        // Restores stripped padding: a 16-byte salt gives 22 characters, and 22 % 4 = 2, so "=="
        // is added. A remainder of 1 stays, and the decoder rejects it.
        val padded = when (length % 4) {
            2 -> "$this=="
            3 -> "$this="
            else -> this
        }
        return Base64.getUrlDecoder().decode(padded)
    }

    private companion object {
        /**
         * One SecureRandom is shared by every instance.
         */
        val secureRandom = SecureRandom()

        const val AES_ALGORITHM = "AES"
        const val HMAC_SHA256_ALGORITHM = "HmacSHA256"
        const val PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val SALT_BYTES = 16
        const val IV_BYTES = 12
        const val GCM_TAG_BITS = 128
        const val KEY_SIZE_BITS = 256
        const val PBKDF2_ITERATIONS = 250_000
        const val SEPARATOR = ':'
    }
}
