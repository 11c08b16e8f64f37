/*
 * Keeps one session token and a queue of tokens awaiting revocation in private shared preferences,
 * each value encrypted with AES-GCM under a key that the Android Keystore generates on first use
 * and then reuses by alias. Every public method moves to the IO dispatcher and runs under one
 * shared lock. This lets writeTokenIf, runIfCurrent and clearTokenIfMatches test the stored token
 * and act on it without another call changing it in between. Stored values pass through encrypt
 * and decrypt as an IV and ciphertext pair. Revocation entries carry an expiry time and are
 * dropped once it passes.
 */
package app.elsalor.messenger.data.auth.storage

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores the session token encrypted with an AES key held in the Android Keystore.
 */
class AndroidKeystoreSessionTokenStore(context: Context) : SessionTokenStore {
    private val appContext = context.applicationContext
    /**
     * Opened lazily on first use, which always happens inside a withContext(Dispatchers.IO) block.
     */
    private val preferences by lazy {
        appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    /**
     * A stored value that fails to decrypt, through a malformed payload or a failed tag check, is
     * removed and reported as no token, so later reads do not fail again.
     */
    override suspend fun readToken(): String? = withContext(Dispatchers.IO) {
        synchronized(LOCK) {
            val encoded = preferences.getString(KEY_SESSION_TOKEN, null)
                ?: return@synchronized null
            runCatching { decrypt(encoded) }.getOrElse {
                clearTokenInternal()
                null
            }
        }
    }

    /**
     * The predicate runs under the same lock as the write, so the check and the write are atomic
     * with respect to other calls on this store. A false predicate leaves storage unchanged, and
     * check throws IllegalStateException if commit reports failure.
     */
    override suspend fun writeTokenIf(token: String, predicate: () -> Boolean): Boolean = withContext(Dispatchers.IO) {
        synchronized(LOCK) {
            if (!predicate()) return@synchronized false
            val encrypted = encrypt(token)
            check(preferences.edit().putString(KEY_SESSION_TOKEN, encrypted).commit())
            true
        }
    }

    override suspend fun writeToken(token: String) = withContext(Dispatchers.IO) {
        // A blank token clears the stored session instead of being written.
        if (token.isBlank()) return@withContext synchronized(LOCK) { clearTokenInternal() }
        synchronized(LOCK) {
            preferences.edit().putString(KEY_SESSION_TOKEN, encrypt(token)).commit()
            Unit
        }
    }

    override suspend fun clearToken() = withContext(Dispatchers.IO) {
        synchronized(LOCK) { clearTokenInternal() }
    }

    /**
     * The action runs inside the lock only when the stored token decrypts to exactly the given
     * one. An undecryptable payload counts as a mismatch and is left in place.
     */
    override suspend fun runIfCurrent(token: String, action: () -> Unit): Boolean = withContext(Dispatchers.IO) {
        synchronized(LOCK) {
            val encoded = preferences.getString(KEY_SESSION_TOKEN, null) ?: return@synchronized false
            if (runCatching { decrypt(encoded) }.getOrNull() != token) return@synchronized false
            action()
            true
        }
    }
    /**
     * Clears only while the stored token still equals the given one, so a newer token written by
     * another call survives.
     */
    override suspend fun clearTokenIfMatches(token: String) = withContext(Dispatchers.IO) {
        synchronized(LOCK) {
            val encoded = preferences.getString(KEY_SESSION_TOKEN, null) ?: return@synchronized
            if (runCatching { decrypt(encoded) }.getOrNull() == token) clearTokenInternal()
        }
    }

    /**
     * An existing entry for the same token is dropped first, so re-adding it keeps one entry and
     * restarts its window. A token added at time T stays until T + 86,400,000 ms.
     */
    override suspend fun addPendingRevocation(token: String) = withContext(Dispatchers.IO) {
        synchronized(LOCK) {
            val next = readQueue()
                .filterNot { it.first == token }
                .plus(token to System.currentTimeMillis() + PENDING_REVOCATION_MAX_AGE_MS)
            writeQueue(next)
        }
    }

    override suspend fun pendingRevocations(): List<String> = withContext(Dispatchers.IO) {
        synchronized(LOCK) {
            val queue = readQueue()
            // Writing the filtered queue back persists the removal of expired entries. If every
            // entry has expired, writeQueue deletes the key.
            writeQueue(queue)
            queue.map { it.first }
        }
    }

    override suspend fun removePendingRevocation(token: String) = withContext(Dispatchers.IO) {
        synchronized(LOCK) {
            writeQueue(readQueue().filterNot { it.first == token })
        }
    }

    /**
     * Any failure, such as missing fields, bad JSON or failed decryption, yields an empty list, so
     * a corrupt queue is treated as empty and replaced by the next write.
     */
    private fun readQueue(): List<Pair<String, Long>> {
        return runCatching {
            val encoded = preferences.getString(KEY_PENDING_REVOCATIONS, null) ?: return emptyList()
            val array = JSONArray(decrypt(encoded))
            (0 until array.length())
                .map { index -> array.getJSONObject(index) }
                .filter { it.getLong("until") > System.currentTimeMillis() }
                .map { it.getString("token") to it.getLong("until") }
        }.getOrDefault(emptyList())
    }

    private fun writeQueue(queue: List<Pair<String, Long>>) {
        // An empty queue removes the key instead of storing an encrypted empty array.
        if (queue.isEmpty()) {
            preferences.edit().remove(KEY_PENDING_REVOCATIONS).commit()
            return
        }
        val array = JSONArray()
        queue.forEach { (token, until) ->
            array.put(JSONObject().put("token", token).put("until", until))
        }
        check(preferences.edit().putString(KEY_PENDING_REVOCATIONS, encrypt(array.toString())).commit())
    }
    /**
     * Each call gets a fresh random IV because the key requires randomized encryption. The colon
     * separator never occurs in Base64 output, so decrypt can split the result into exactly two
     * parts.
     */
    private fun encrypt(token: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        val ciphertext = cipher.doFinal(token.toByteArray(StandardCharsets.UTF_8))
        return listOf(
            Base64.encodeToString(cipher.iv, Base64.NO_WRAP),
            Base64.encodeToString(ciphertext, Base64.NO_WRAP),
        ).joinToString(SEPARATOR)
    }

    private fun decrypt(payload: String): String {
        val parts = payload.split(SEPARATOR)
        // doFinal below also throws when the tag check fails, and every caller wraps decrypt in
        // runCatching.
        require(parts.size == 2) { "Invalid secure session payload" }
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val ciphertext = Base64.decode(parts[1], Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        val plaintext = cipher.doFinal(ciphertext)
        return String(plaintext, StandardCharsets.UTF_8)
    }

    /**
     * Returns the existing key under the alias when present. Otherwise it generates a 256-bit AES
     * key restricted to GCM without padding. Values written under an earlier key cannot be
     * decrypted with a newly generated one.
     */
    private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        val specification = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false)
            .setKeySize(KEY_SIZE_BITS)
            .build()
        generator.init(specification)
        return generator.generateKey()
    }

    private fun clearTokenInternal() {
        // The contacts job preferences are wiped together with the session token.
        runCatching {
            appContext.getSharedPreferences("elsalor-contacts-job", Context.MODE_PRIVATE).edit().clear().commit()
        }
        preferences.edit().remove(KEY_SESSION_TOKEN).commit()
    }

    private companion object {
        private const val PENDING_REVOCATION_MAX_AGE_MS = 24L * 60L * 60L * 1_000L
        private const val PREFERENCES_NAME = "elsalor_secure_auth"
        private const val KEY_SESSION_TOKEN = "session_token"
        private const val KEY_PENDING_REVOCATIONS = "pending_revocations"
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "elsalor.auth.session"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val SEPARATOR = ":"
        private const val GCM_TAG_BITS = 128
        private const val KEY_SIZE_BITS = 256
        /**
         * Lives in the companion object, so every instance shares this one lock and serializes its
         * operations.
         */
        private val LOCK = Any()
    }
}
