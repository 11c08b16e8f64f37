/*
 * Describes storage for the local end-to-end key pair: key getters, JWK import and export, and an
 * ownership check. The default ownership hooks do nothing and report false, so the per-user
 * accessors return null unless an implementation overrides isKeyOwnedBy.
 */
package app.elsalor.messenger.data.auth.e2ee

import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey

interface E2eeKeyStore {
    fun isAvailable(): Boolean
    fun hasKeyPair(): Boolean

    fun isKeyOwnedBy(userId: String): Boolean = false

    fun rememberKeyOwner(userId: String) = Unit

    fun ensureKeyPair(): ECPublicKey?

    fun createKeyPairJwks(): E2eeKeyPairJwks?

    fun importPrivateKeyJwk(privateKeyJwk: String): Boolean

    fun exportPrivateKeyJwk(): String?

    fun getPrivateKeyForUser(userId: String): ECPrivateKey? =
        if (isKeyOwnedBy(userId)) getPrivateKey() else null

    fun exportPrivateKeyJwkForUser(userId: String): String? =
        if (isKeyOwnedBy(userId)) exportPrivateKeyJwk() else null

    fun getPrivateKey(): ECPrivateKey?

    fun getPublicKey(): ECPublicKey?

    fun exportPublicKeyJwk(): String?
}
