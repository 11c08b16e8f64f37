/*
 * Keeps one P-256 key pair for end-to-end encryption as a private JWK string, sealed with an
 * AES-GCM key held in the Android Keystore and saved in private shared preferences. Reads prefer
 * that stored JWK and fall back to an EC key under an older Keystore alias. The owner id is
 * recorded together with the Base64 X.509 form of the current public key, and the per-user
 * accessors release private material only while both still match. Owner changes, imports, key
 * creation and the per-user reads run under one lock shared by every instance in the process.
 */
package app.elsalor.messenger.data.auth.e2ee

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.AlgorithmParameters
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

class E2eeKeyManager(context: Context) : E2eeKeyStore {
    private val appContext = context.applicationContext
    private val preferences by lazy {
        appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    /**
     * True only when a public key exists, the recorded owner equals userId and the recorded key
     * string equals the current key's encoding, so a key replaced after rememberKeyOwner no longer
     * counts as owned.
     */
    override fun isKeyOwnedBy(userId: String): Boolean {
        val publicKey = getPublicKey() ?: return false
        return preferences.getString(KEY_OWNER_ID, null) == userId &&
            preferences.getString(
                KEY_OWNER_PUBLIC_KEY,
                null,
            ) == Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP)
    }

    /**
     * Does nothing when no key pair exists; apply() updates the in-memory preferences at once, so
     * isKeyOwnedBy sees the new owner immediately.
     */
    override fun rememberKeyOwner(userId: String) {
        synchronized(KEY_LOCK) {
            val publicKey = getPublicKey() ?: return
            preferences.edit()
                .putString(KEY_OWNER_ID, userId)
                .putString(
                    KEY_OWNER_PUBLIC_KEY,
                    Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP),
                )
                .apply()
        }
    }

    /**
     * Acts only for the recorded owner and wipes the whole preferences file, sealed JWK included.
     * commit() is synchronous and check throws if it fails, so the Keystore entries are deleted
     * only after the wipe has landed.
     */
    fun clearForOwner(userId: String) {
        synchronized(KEY_LOCK) {
            if (preferences.getString(KEY_OWNER_ID, null) != userId) return
            check(preferences.edit().clear().commit())

            val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
            keyStore.deleteEntry(LEGACY_KEY_ALIAS)
            keyStore.deleteEntry(WRAP_KEY_ALIAS)
        }
    }

    override fun isAvailable(): Boolean = true

    /**
     * A stored JWK that fails to decrypt is deleted as a side effect of loadPrivateKeyJwk before
     * the legacy key is tried.
     */
    override fun hasKeyPair(): Boolean = loadPrivateKeyJwk() != null || loadLegacyPrivateKey() != null

    /**
     * Returns the existing public key if there is one, otherwise generates, seals and stores a new
     * pair and reads the public point back from the stored JWK; the returns inside the lambda exit
     * the whole function, and null means generation or import failed.
     */
    override fun ensureKeyPair(): ECPublicKey? {
        return synchronized(KEY_LOCK) {
            loadPublicKeyFromStoredJwk()?.let { return it }
            loadLegacyPublicKey()?.let { return it }

            val jwks = createKeyPairJwks() ?: return null
            if (!importPrivateKeyJwk(jwks.privateKeyJwk)) return null
            parsePublicKey(jwks.privateKeyJwk)
        }
    }

    /**
     * Generated in software rather than in the Keystore so the private scalar can be exported as a
     * JWK; nothing is stored here and any provider error gives null.
     */
    override fun createKeyPairJwks(): E2eeKeyPairJwks? {
        return runCatching {
            val keyPairGenerator = KeyPairGenerator.getInstance(EC_ALGORITHM)
            keyPairGenerator.initialize(ECGenParameterSpec(CURVE_SPEC))
            val keyPair = keyPairGenerator.generateKeyPair()
            val publicKey = keyPair.public as ECPublicKey
            val privateKey = keyPair.private as ECPrivateKey
            E2eeKeyPairJwks(
                publicKeyJwk = buildPublicJwk(publicKey),
                privateKeyJwk = buildPrivateJwk(privateKey, publicKey),
            )
        }.getOrNull()
    }

    /**
     * Both parses run first so a JWK lacking d, x or y, or holding values the key factory rejects,
     * throws before anything is written. The owner entries are dropped because they are tied to
     * the previous public key.
     */
    override fun importPrivateKeyJwk(privateKeyJwk: String): Boolean {
        return synchronized(KEY_LOCK) {
            runCatching {
                parsePrivateKey(privateKeyJwk)
                parsePublicKey(privateKeyJwk)

                preferences.edit()
                    .remove(KEY_OWNER_ID)
                    .remove(KEY_OWNER_PUBLIC_KEY)
                    .putString(KEY_PRIVATE_JWK, encrypt(privateKeyJwk))
                    .apply()
            }.isSuccess
        }
    }

    override fun exportPrivateKeyJwk(): String? = loadPrivateKeyJwk()

    /**
     * Holding the lock keeps an import or owner change from landing between the ownership check
     * and the read.
     */
    override fun getPrivateKeyForUser(userId: String): ECPrivateKey? {
        return synchronized(KEY_LOCK) {
            if (isKeyOwnedBy(userId)) getPrivateKey() else null
        }
    }

    override fun exportPrivateKeyJwkForUser(userId: String): String? {
        return synchronized(KEY_LOCK) {
            if (isKeyOwnedBy(userId)) exportPrivateKeyJwk() else null
        }
    }

    override fun getPrivateKey(): ECPrivateKey? {
        loadPrivateKeyJwk()?.let { privateKeyJwk ->
            parsePrivateKey(privateKeyJwk)?.let { return it }
        }
        return loadLegacyPrivateKey()
    }

    override fun getPublicKey(): ECPublicKey? {
        return loadPublicKeyFromStoredJwk() ?: loadLegacyPublicKey()
    }

    /**
     * Rebuilds the public JWK from the x and y of the stored private JWK with an empty key_ops
     * list, falling back to encoding the legacy public key the same way.
     */
    override fun exportPublicKeyJwk(): String? {
        loadPrivateKeyJwk()?.let { privateKeyJwk ->
            runCatching {
                val publicKey = parsePublicKey(privateKeyJwk)
                buildPublicJwk(publicKey)
            }.getOrNull()?.let { return it }
        }

        return loadLegacyPublicKey()?.let(::buildPublicJwk)
    }

    private fun loadPublicKeyFromStoredJwk(): ECPublicKey? {
        return loadPrivateKeyJwk()?.let(::parsePublicKey)
    }

    /**
     * Any decryption failure, for example after the wrap key was deleted and recreated, removes
     * the entry and gives null, so later calls behave as if no JWK were stored.
     */
    private fun loadPrivateKeyJwk(): String? {
        val encodedJwk = preferences.getString(KEY_PRIVATE_JWK, null) ?: return null
        return runCatching { decrypt(encodedJwk) }
            .onFailure { preferences.edit().remove(KEY_PRIVATE_JWK).apply() }
            .getOrNull()
    }

    private fun loadLegacyPrivateKey(): ECPrivateKey? {
        return runCatching {
            val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
            keyStore.getKey(LEGACY_KEY_ALIAS, null) as? ECPrivateKey
        }.getOrNull()
    }

    private fun loadLegacyPublicKey(): ECPublicKey? {
        return runCatching {
            val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
            keyStore.getCertificate(LEGACY_KEY_ALIAS)?.publicKey as? ECPublicKey
        }.getOrNull()
    }

    /**
     * BigInteger(1, ...) reads d as unsigned, so a first byte of 0x80 or more does not make the
     * scalar negative.
     */
    private fun parsePrivateKey(jwk: String): ECPrivateKey {
        val d = JSONObject(jwk).getString("d").decodeBase64Url()
        val privateValue = BigInteger(1, d)
        return KeyFactory.getInstance(EC_ALGORITHM).generatePrivate(
            ECPrivateKeySpec(privateValue, ecSpec()),
        ) as ECPrivateKey
    }

    /**
     * Uses only x and y, so it accepts a public or a private JWK alike.
     */
    private fun parsePublicKey(jwk: String): ECPublicKey {
        val json = JSONObject(jwk)
        val x = BigInteger(1, json.getString("x").decodeBase64Url())
        val y = BigInteger(1, json.getString("y").decodeBase64Url())
        return KeyFactory.getInstance(EC_ALGORITHM).generatePublic(
            ECPublicKeySpec(ECPoint(x, y), ecSpec()),
        ) as ECPublicKey
    }

    /**
     * The key specs need full curve parameters, not a curve name, so they are taken from the
     * provider for secp256r1.
     */
    private fun ecSpec(): ECParameterSpec {
        return AlgorithmParameters.getInstance(EC_ALGORITHM).apply {
            init(ECGenParameterSpec(CURVE_SPEC))
        }.getParameterSpec(ECParameterSpec::class.java)
    }

    private fun buildPublicJwk(publicKey: ECPublicKey): String {
        val point = publicKey.w
        return JSONObject()
            .put("kty", "EC")
            .put("crv", "P-256")
            .put("x", point.affineX.base64Url(COORDINATE_BYTES))
            .put("y", point.affineY.base64Url(COORDINATE_BYTES))
            .put("ext", true)
            .put("key_ops", JSONArray())
            .toString()
    }

    /**
     * Same layout as the public JWK plus d, also fixed at 32 bytes, with key_ops limited to
     * deriveKey.
     */
    private fun buildPrivateJwk(privateKey: ECPrivateKey, publicKey: ECPublicKey): String {
        val point = publicKey.w
        return JSONObject()
            .put("kty", "EC")
            .put("crv", "P-256")
            .put("x", point.affineX.base64Url(COORDINATE_BYTES))
            .put("y", point.affineY.base64Url(COORDINATE_BYTES))
            .put("d", privateKey.s.base64Url(COORDINATE_BYTES))
            .put("ext", true)
            .put("key_ops", JSONArray().put("deriveKey"))
            .toString()
    }

    /**
     * The Keystore key demands randomized encryption, so the cipher chooses the IV; the result is
     * Base64(iv), the separator, then Base64(ciphertext with GCM tag).
     */
    private fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        val encrypted = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))
        return listOf(
            Base64.encodeToString(cipher.iv, Base64.NO_WRAP),
            Base64.encodeToString(encrypted, Base64.NO_WRAP),
        ).joinToString(SEPARATOR)
    }

    /**
     * A payload without exactly one separator fails require, and a wrong key or altered bytes fail
     * the GCM tag check in doFinal; loadPrivateKeyJwk turns either exception into removal of the
     * entry.
     */
    private fun decrypt(payload: String): String {
        val parts = payload.split(SEPARATOR)
        require(parts.size == 2) { "Invalid local E2EE key payload" }
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val encrypted = Base64.decode(parts[1], Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        return String(cipher.doFinal(encrypted), StandardCharsets.UTF_8)
    }

    /**
     * Creates the 256-bit GCM key inside the Keystore on first use; it needs no user
     * authentication, so decryption works without a prompt.
     */
    private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        (keyStore.getKey(WRAP_KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        val spec = KeyGenParameterSpec.Builder(
            WRAP_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false)
            .setKeySize(KEY_SIZE_BITS)
            .build()

        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    /**
     * toByteArray is signed big-endian, so a coordinate with its top bit set comes out as 33 bytes
     * with a leading zero, which the first branch drops; a 31-byte value gets one zero byte in
     * front. Exactly 32 bytes then encode to 43 characters.
     */
    private fun BigInteger.base64Url(length: Int): String {
        val bytes = toByteArray().let { raw ->
            when {
                raw.size > length -> raw.copyOfRange(raw.size - length, raw.size)
                raw.size < length -> ByteArray(length - raw.size) + raw
                else -> raw
            }
        }
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * Accepts either alphabet with or without padding; a 43-character coordinate has remainder 3
     * and gets one '=', a 42-character string gets two.
     */
    private fun String.decodeBase64Url(): ByteArray {
        val normalized = replace('-', '+').replace('_', '/')
        val padded = when (normalized.length % 4) {
            2 -> "$normalized=="
            3 -> "$normalized="
            else -> normalized
        }
        return Base64.decode(padded, Base64.DEFAULT)
    }

    private companion object {
        const val PREFERENCES_NAME = "elsalor_e2ee_keys"
        const val KEY_PRIVATE_JWK = "private_key_jwk"
        const val KEY_OWNER_ID = "private_key_owner_id"
        const val KEY_OWNER_PUBLIC_KEY = "private_key_owner_public_key"
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val LEGACY_KEY_ALIAS = "E2EE_PRIVATE_KEY"
        const val WRAP_KEY_ALIAS = "elsalor.e2ee.local"
        const val EC_ALGORITHM = "EC"
        const val CURVE_SPEC = "secp256r1"
        const val COORDINATE_BYTES = 32
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_BITS = 128
        const val KEY_SIZE_BITS = 256
        const val SEPARATOR = ":"
        /**
         * Living in the companion, this monitor is shared by every instance in the process.
         */
        val KEY_LOCK = Any()
    }
}
